// Stands in for the IDE platform: an object that releases what it holds when the disposer tree disposes it.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
