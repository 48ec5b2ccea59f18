package fleet.protocol.code.rename

import fleet.protocol.code.navigation.SymbolDefinition
import fleet.util.UID
import kotlinx.serialization.Serializable

/** A symbol that a rename session can rename; later calls name it by [id]. */
@Serializable
data class RenameTarget(val id: UID, val symbolDeclaration: SymbolDefinition)
