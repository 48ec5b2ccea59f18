// Stands in for the IDE platform: a computation that returns a value or throws.
package com.intellij.openapi.util

fun interface ThrowableComputable<T, E : Throwable> {
  @Throws(Throwable::class)
  fun compute(): T
}
