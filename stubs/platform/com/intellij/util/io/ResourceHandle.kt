// Stands in for the IDE platform: a resource lent out until it is closed.
package com.intellij.util.io

class ResourceHandle<T : AutoCloseable>(private val resource: T) : AutoCloseable {
  fun get(): T = resource

  override fun close() = resource.close()
}
