package fleet.protocol.code.extract

import fleet.api.SourceLocation
import kotlinx.serialization.Serializable

/** A place that an extracted variable or method can go to. */
@Serializable
data class ExtractTarget(val location: SourceLocation)
