package fleet.backend.fs

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import fleet.api.ProtocolPath
import fleet.backend.DiffCollector
import fleet.backend.configurationStore.useExternalDotIdeaFlag
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal object CodeChangeGuard {

  internal val dryRunSession: AtomicReference<DryRunSession?> = AtomicReference(null)

  /**
   * Enters the dry-run session for [diffCollector], creating it if needed.
   * The session is left again when [endDisposable] is disposed.
   */
  fun dryRun(diffCollector: DiffCollector, endDisposable: Disposable) {
    // A second, different collector throws IllegalStateException.
    check(!(dryRunSession.get()?.diffCollector?.let { it != diffCollector } ?: false))
      { "Two diffCollectors given to VFS" }
    // The update function may rerun under contention, so createSession only reuses or builds a
    // session and enter() runs once, on the stored result.
    dryRunSession.updateAndGet { createSession(diffCollector, it) }!!.enter()
    // A new object for each dry run: a shared one would stay registered only under the last endDisposable.
    Disposer.register(endDisposable, object : Disposable { override fun dispose() = clearSession() })
  }

  private fun createSession(diffCollector: DiffCollector, it: DryRunSession?): DryRunSession =
    it ?: DryRunSession(diffCollector)

  @JvmField
  val isInsideTransaction = AtomicBoolean(false)

  inline fun <T> allowChangingDocuments(f: () -> T): T {
    // A nested or concurrent call throws IllegalArgumentException rather than sharing the flag.
    require(isInsideTransaction.compareAndSet(false, true))
    return try {
      f()
    } finally {
      // The flag is reset even if f throws.
      require(isInsideTransaction.compareAndSet(true, false))
    }
  }

  /**
   * Registers a listener in IDEA which throws an assertion error when a document is changed
   * outside of a dry-run session or [allowChangingDocuments], except for IDEA configuration documents.
   */
  fun setUpDocumentGuard(disposable: Disposable) {
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
      override fun beforeDocumentChange(event: DocumentEvent) {
        if (dryRunSession.get() != null || isInsideTransaction.get()) return

        val document = event.document
        if (isIdeaConfigDocument(document))
          return

        throw AssertionError("Documents should not be changed outside of dry-running session by IDEA; doc path=${document.findVirtualFile()}")
      }
    }, disposable)
  }

  private fun exitSession(session: DryRunSession?): DryRunSession? {
    // A session must exist here; the slot is cleared only once exit() returns true, so nested dry
    // runs keep it alive.
    session!!.let { it ->
      return if (it.exit()) null else it
    }
  }

  /** @see dryRun */
  private fun clearSession() {
    dryRunSession.updateAndGet(::exitSession)
  }
}

/**
 * Weak keys let a cached answer go once its Document is no longer reachable.
 */
private val isGood = WeakHashMap<Document, Boolean>()

// True for .iml files and for project configuration entries under a .idea directory
public fun isIdeaConfigPath(path: ProtocolPath, directory: Boolean): Boolean {
  val last = path.components.lastOrNull() ?: return false
  if (last.endsWith(".iml")) return true

  val idx = path.components.lastIndexOf(".idea")
  if (idx == -1) return false
  // getOrNull returns null when .idea sits fewer than two components deep, so shallow paths skip
  // this check.
  if (path.components.getOrNull(idx - 2) == "external_build_system" && useExternalDotIdeaFlag)
    return true
  // Any directory at or below the last .idea component counts as config.
  if (directory) return true
  if (last == ".name") return true
  if (last.endsWith(".xml")) return true
  if (last.endsWith(".patch")) return true
  return false
}

public fun isIdeaConfigDocument(doc: Document): Boolean {
  isGood[doc]?.let { return it }

  val file = doc.findVirtualFile()

  // Documents not backed by an FSDVirtualFile are always treated as config
  val result = if (file is FSDVirtualFile) {
    file.extension in listOf("xml", "iml") && file.parent?.name == ".idea"
  }
  else
    true

  return result.also { isGood[doc] = it }
}

public fun Document.findVirtualFile(): VirtualFile? = FileDocumentManager.getInstance().getFile(this)
