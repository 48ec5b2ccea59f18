// Stands in for the IDE platform: a predicate.
package com.intellij.openapi.util

fun interface Condition<T> {
  fun value(t: T): Boolean
}
