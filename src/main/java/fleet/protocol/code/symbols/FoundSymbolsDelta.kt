/*
 * Serializable sealed set of changes to found workspace symbols: add one by id, remove ids, or
 * flush.
 */
package fleet.protocol.code.symbols

import kotlinx.serialization.Serializable

@Serializable
sealed class FoundSymbolsDelta {
  @Serializable
  data class ToAdd(val id: Int, val symbol: WorkspaceSymbol) : FoundSymbolsDelta()

  @Serializable
  data class ToRemove(val ids: List<Int>) : FoundSymbolsDelta()

  @Serializable
  object Flush : FoundSymbolsDelta()
}
