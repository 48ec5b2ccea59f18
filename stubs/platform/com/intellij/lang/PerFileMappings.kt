// Stands in for the IDE platform: a value (such as a language) chosen per file.
package com.intellij.lang

import com.intellij.openapi.vfs.VirtualFile

interface PerFileMappings<T> {
  fun setMapping(file: VirtualFile?, value: T?)

  fun getMapping(file: VirtualFile?): T?
}
