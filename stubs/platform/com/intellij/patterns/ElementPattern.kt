// Stands in for the IDE platform: a condition on a value (for example on the text typed at a completion's start).
package com.intellij.patterns

interface ElementPattern<T> {
  fun accepts(o: Any?): Boolean
}
