// Stands in for the IDE platform: the exception thrown where indexes are needed in dumb mode.
package com.intellij.openapi.project

class IndexNotReadyException private constructor(message: String?) : RuntimeException(message) {
  companion object {
    @JvmStatic
    fun create(): IndexNotReadyException = IndexNotReadyException("Indexes are not ready")
  }
}
