// Stands in for the IDE platform: collection helpers.
package com.intellij.util.containers

object ContainerUtil {
  @JvmStatic
  fun <T> set(vararg items: T): Set<T> = items.toSet()
}
