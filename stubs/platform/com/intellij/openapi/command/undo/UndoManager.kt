// Stands in for the IDE platform: a project's undo and redo stacks of undoable actions.
package com.intellij.openapi.command.undo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface UndoableAction {
  fun undo()
  fun redo()
}

/** An action that touched the given files. */
abstract class BasicUndoableAction(vararg files: VirtualFile?) : UndoableAction {
  val affectedFiles: List<VirtualFile> = files.filterNotNull()
}

class UndoManager(val project: Project) {
  private val undoStack = ArrayDeque<UndoableAction>()
  private val redoStack = ArrayDeque<UndoableAction>()

  @Synchronized
  fun undoableActionPerformed(action: UndoableAction) {
    undoStack.addLast(action)
    redoStack.clear()
  }

  val isUndoAvailable: Boolean @Synchronized get() = undoStack.isNotEmpty()

  val isRedoAvailable: Boolean @Synchronized get() = redoStack.isNotEmpty()

  /**
   * Takes no editor here, unlike the platform's undo, which takes the FileEditor to undo in.
   */
  fun undo() {
    val action = synchronized(this) { undoStack.removeLastOrNull() } ?: return
    action.undo()
    synchronized(this) { redoStack.addLast(action) }
  }

  fun redo() {
    val action = synchronized(this) { redoStack.removeLastOrNull() } ?: return
    action.redo()
    synchronized(this) { undoStack.addLast(action) }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UndoManager = project.getService(UndoManager::class.java)
  }
}
