package fleet.backend.codeinsight

import fleet.protocol.code.navigation.Usage
import fleet.protocol.code.navigation.UsageChunk

/**
 * Turns a list of Usage values into a UsageChunk by passing the list straight to its constructor.
 */
internal object FindUsagesByTargetSymbolsChunk : (List<Usage>) -> UsageChunk {
  override fun invoke(items: List<Usage>): UsageChunk = UsageChunk(items)
}
