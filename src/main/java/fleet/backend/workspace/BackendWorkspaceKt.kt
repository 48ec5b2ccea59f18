/*
 * Supplies backend workspace helpers: a fixed thread pool for RPC work, a user-data flag that
 * marks documents read-only, and conversion of a project's external libraries into BackendLibrary
 * records. The change helper clears the flag around an edit and then restores it, and
 * setTextIfNeeded builds on it.
 */
@file:JvmName("BackendWorkspaceKt")

package fleet.backend.workspace

import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.BasePsiNode
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode
import com.intellij.ide.projectView.impl.nodes.NamedLibraryElement
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.util.Key
import fleet.api.BackendLibrary
import fleet.backend.fs.fileAddress
import fleet.backend.readAction
import fleet.backend.ui.toProtocolIcon
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.newFixedThreadPoolContext
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Available processors minus one, clamped to 12..16; for example, 8 cores gives 7, which is raised
 * to 12.
 */
val defaultDispatchThreadCount = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(12, 16)

internal val BackgroundForRpcCalls: ExecutorCoroutineDispatcher = newFixedThreadPoolContext(defaultDispatchThreadCount, "Fleet.Background.Rpc")

internal val fleetReadOnlyKey = Key<Unit>("allowDocumentChange")

val allowAllChanges = AtomicBoolean(false)

internal fun Document.isChangeAllowed(): Boolean {
  // Any stored value marks the document locked, and absent data means edits are allowed.
  return getUserData(fleetReadOnlyKey) == null
}

internal fun Document.change(body: () -> Unit) {
  // The flag is cleared only if present, and is restored on both the success and failure paths, so
  // a failed edit leaves the document locked.
  if (getUserData(fleetReadOnlyKey) != null) {
    putUserData(fleetReadOnlyKey, null)
    try {
      body()
    }
    catch (th: Throwable) {
      putUserData(fleetReadOnlyKey, Unit)
      throw th
    }
    putUserData(fleetReadOnlyKey, Unit)
  }
  else {
    body()
  }
}

internal fun Document.setTextIfNeeded(newText: String) {
  // Identical text returns early, and no change is made.
  if (text == newText) return
  change {
    if (isWritable) {
      setText(newText)
    } else {
      BackendWorkspace.logger.errorIfEnabled {
        "Could not set text because document is not writable doc=${this}"
      }
    }
  }
}
fun Project.getLibraries(): List<BackendLibrary> {
  val children = readAction { ExternalLibrariesNode(this, ViewSettings.DEFAULT).children }
  return children.mapNotNull { node ->
    try {
      if (node.presentation.presentableText == null) {
        // refresh the presentation so that its text can be read below
        readAction { node.update() }
      }
      // Falls back to the node name; if both are null, the thrown error is caught below.
      val name = node.presentation.presentableText ?: node.name ?: error("$node has null presentation text")
      val icon = readAction { node.presentation.getIcon(false).toProtocolIcon() }
      val roots = readAction { node.children.mapNotNull { (it as? BasePsiNode<*>)?.virtualFile?.fileAddress() } }
      // Source roots come from the library order entry and are empty when the node value isn't a
      // NamedLibraryElement.
      val hiddenRoots = readAction {
        (node.value as? NamedLibraryElement)?.orderEntry?.getRootFiles(OrderRootType.SOURCES)?.mapNotNull { it.fileAddress() } ?: emptyList()
      }
      BackendLibrary(name, icon, roots, hiddenRoots)
    }
    catch (th: Throwable) {
      // A failing node is logged and skipped rather than aborting the whole list.
      BackendWorkspace.logger.errorIfEnabled(th) { "Failed to convert library $node" }
      null
    }
  }
}
