/*
 * Defines the Unknown case of the sealed Location type, turns locations into start/end offset
 * pairs for navigation, and registers Location subclasses for polymorphic serialization.
 * registerProtocolSerializers must run inside a serializers module builder before Location values
 * can be encoded polymorphically.
 */
package fleet.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModuleBuilder
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

sealed interface Location {
  @Serializable
  object Unknown : Location {
    val serializer: KSerializer<Unknown> by lazy { serializer() }
  }
}

fun Location.navigationRange(): Pair<Long, Long> {
  val locationRange = navigationRangeOptional()
  // Locations without offsets, such as Unknown or Directory, give the pair 0 to 0.
  return locationRange ?: (0L to 0L)
}

fun Location.navigationRangeOptional(): Pair<Long, Long>? {
  return when (this) {
    is SourcePosition -> offset to offset
    is SourceLocation -> {
      targetRange.start to targetRange.end
    }
    else -> null
  }
}

fun SerializersModuleBuilder.registerProtocolSerializers() {
  polymorphic(Location::class) {
    subclass(Location.Unknown.serializer)
    subclass(FileDescriptor.Address.serializer())
    subclass(FileDescriptor.Document.serializer())
    subclass(Directory.serializer())
    subclass(SourceLocation.serializer())
    subclass(SourcePosition.serializer())
  }
}
