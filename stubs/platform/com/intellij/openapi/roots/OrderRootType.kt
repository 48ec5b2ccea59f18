// Stands in for the IDE platform: the kinds of roots of a library.
package com.intellij.openapi.roots

class OrderRootType private constructor(val name: String) {
  companion object {
    @JvmField
    val CLASSES = OrderRootType("CLASSES")

    @JvmField
    val SOURCES = OrderRootType("SOURCES")
  }
}
