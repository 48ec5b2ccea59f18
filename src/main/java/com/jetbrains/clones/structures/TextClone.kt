package com.jetbrains.clones.structures

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/**
 * A fragment of a file's text: its range and the lines it spans (counted from 1).
 */
data class TextFragment(val file: VirtualFile, val range: TextRange, val lines: IntRange)

/**
 * A fragment of the inspected file and the fragments that repeat it.
 */
data class TextClone(val main: TextFragment, val duplicates: List<TextFragment>)
