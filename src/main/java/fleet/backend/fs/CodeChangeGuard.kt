package fleet.backend.fs

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import fleet.backend.DiffCollector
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
    Disposer.register(endDisposable, Disposable { clearSession() })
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
