// Stands in for the IDE platform: a disposable that tells whether it was disposed.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

interface CheckedDisposable : Disposable {
  val isDisposed: Boolean
}
