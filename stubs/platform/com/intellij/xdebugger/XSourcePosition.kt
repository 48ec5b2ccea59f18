// Stands in for the IDE platform: a place in a source file (0-based line and offset).
package com.intellij.xdebugger

import com.intellij.openapi.vfs.VirtualFile

interface XSourcePosition {
  val line: Int
  val offset: Int
  val file: VirtualFile
}
