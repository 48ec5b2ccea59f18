package fleet.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

sealed interface Location {
  @Serializable
  object Unknown : Location {
    /**
     * Built on first access and then reused for every later read.
     */
    val serializer: KSerializer<Unknown> by lazy { serializer() }
  }
}
