// Stands in for the IDE platform: turns a stored value to and from the text of its XML attribute.
package com.intellij.util.xmlb

abstract class Converter<T> {
  abstract fun fromString(value: String): T?

  abstract fun toString(value: T & Any): String?
}
