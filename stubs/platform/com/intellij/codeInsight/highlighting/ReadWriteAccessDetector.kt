// Stands in for the IDE platform: tells whether a usage reads or writes what it names; each language gives its own detector.
package com.intellij.codeInsight.highlighting

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

abstract class ReadWriteAccessDetector {
  enum class Access { Read, Write, ReadWrite }

  abstract fun isReadWriteAccessible(element: PsiElement): Boolean
  abstract fun getExpressionAccess(expression: PsiElement): Access

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ReadWriteAccessDetector> = ExtensionPointName.create("com.intellij.readWriteAccessDetector")

    @JvmStatic
    fun findDetector(element: PsiElement): ReadWriteAccessDetector? = EP_NAME.extensionList.firstOrNull { it.isReadWriteAccessible(element) }
  }
}
