// Stands in for the IDE platform: a callback that takes a value and tells whether to go on.
package com.intellij.util

fun interface Processor<T> {
  fun process(t: T): Boolean
}
