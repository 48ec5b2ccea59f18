package fleet.backend

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The backend's editors of each file, each one kept until its disposable is disposed. */
object FleetEditorUtil {
  private val editors = ConcurrentHashMap<VirtualFile, CopyOnWriteArrayList<FleetEditor>>()

  fun register(file: VirtualFile, editor: FleetEditor, disposable: Disposable) {
    editors.computeIfAbsent(file) { CopyOnWriteArrayList() }.add(editor)
    Disposer.register(disposable) {
      editors.computeIfPresent(file) { _, list -> list.apply { remove(editor) }.takeIf { it.isNotEmpty() } }
    }
  }
}
