// Stands in for the IDE platform: a position at the start of a line of a file; the offset comes from the file's document.
package com.intellij.xdebugger.impl

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition

class XSourcePositionImpl private constructor(override val file: VirtualFile, override val line: Int, override val offset: Int) : XSourcePosition {
  companion object {
    /** Null for a negative line; a line past the end of the document keeps the document's end as its offset. */
    @JvmStatic
    fun create(file: VirtualFile, line: Int): XSourcePositionImpl? {
      if (line < 0) return null
      val offset = runReadAction {
        FileDocumentManager.getInstance().getDocument(file)?.let { document ->
          if (line < document.lineCount) document.getLineStartOffset(line) else document.textLength
        }
      }
      return XSourcePositionImpl(file, line, offset ?: 0)
    }
  }
}
