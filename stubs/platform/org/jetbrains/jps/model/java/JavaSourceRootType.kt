// Stands in for the IDE platform: the root type of Java source folders (production and test).
package org.jetbrains.jps.model.java

class JavaSourceRootType private constructor(val isForTests: Boolean) {
  companion object {
    @JvmField val SOURCE = JavaSourceRootType(false)
    @JvmField val TEST_SOURCE = JavaSourceRootType(true)
  }
}
