// Stands in for the IDE platform: a guard, registered at com.intellij.documentWriteAccessGuard, asked before each change of a document.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName

abstract class DocumentWriteAccessGuard {
  class Result(val isSuccess: Boolean, val failureReason: String?)

  abstract fun isWritable(document: Document): Result

  protected fun success(): Result = Result(true, null)

  protected fun fail(reason: String): Result = Result(false, reason)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DocumentWriteAccessGuard> = ExtensionPointName.create("com.intellij.documentWriteAccessGuard")
  }
}
