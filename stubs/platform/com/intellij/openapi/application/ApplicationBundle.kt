// Stands in for the IDE platform: the platform's message bundle; it has no texts here, so a message is its key with the parameters.
package com.intellij.openapi.application

object ApplicationBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = (listOf(key) + params).joinToString(" ")
}
