package fleet.protocol.code.navigation

import fleet.api.Location
import fleet.api.codeinsight.ProtocolIcon
import kotlinx.serialization.Serializable

/** A symbol's declaration: where it is and how the client shows it. */
@Serializable
data class SymbolDefinition(val sourceLocation: Location, val presentation: Presentation) {
  @Serializable
  data class Presentation(val icon: ProtocolIcon?, val renderText: String)
}

/** A batch of the declarations that a search found. */
@Serializable
data class SymbolDeclarationChunk(val items: List<SymbolDefinition>)

/** A batch of the usages that a search found. */
@Serializable
data class UsageChunk(val items: List<Usage>)
