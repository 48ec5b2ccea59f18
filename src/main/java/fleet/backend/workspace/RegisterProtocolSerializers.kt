/*
 * Adds the protocol serializers to a module builder; start passes this object to Serialization
 * when it sets up the client's JSON.
 */
package fleet.backend.workspace

import fleet.api.registerProtocolSerializers
import kotlinx.serialization.modules.SerializersModuleBuilder

/** Register protocol serializers with the supplied builder. */
internal object RegisterProtocolSerializers : (SerializersModuleBuilder) -> Unit {
  override fun invoke(builder: SerializersModuleBuilder) {
    builder.registerProtocolSerializers()
  }
}
