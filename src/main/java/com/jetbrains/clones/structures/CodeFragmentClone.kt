package com.jetbrains.clones.structures

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/**
 * A run of sibling nodes as the index stores it: its text range, the indices of the nodes among their parent's significant
 * children, and the id of that parent in its file (0 when the nodes have no parent).
 */
data class CodeFragment(val textRange: TextRange, val nodeRange: IntRange, val parentNodeId: Int)

data class FileCodeFragment(val file: VirtualFile, val codeFragment: CodeFragment) {
  fun toTextFragment(): TextFragment {
    val range = codeFragment.textRange
    val document = FileDocumentManager.getInstance().getDocument(file)
    val lines = document?.let { it.getLineNumber(range.startOffset) + 1..it.getLineNumber(range.endOffset) + 1 } ?: 0..0
    return TextFragment(file, range, lines)
  }
}

data class CodeFragmentClone(val main: FileCodeFragment, val duplicates: List<FileCodeFragment>) {
  fun asTextClone(): TextClone = TextClone(main.toTextFragment(), duplicates.map { it.toTextFragment() })
}
