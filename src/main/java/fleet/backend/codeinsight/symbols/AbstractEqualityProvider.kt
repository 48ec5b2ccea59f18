package fleet.backend.codeinsight.symbols

/**
 * Base equality provider that implements deduplication logic.
 * It iterates through previously found symbols and skips the new symbol
 * if an equal one already exists.
 */
abstract class AbstractEqualityProvider : BackendWorkspaceSymbolEqualityProvider {
  override fun compareSymbols(newSymbol: BackendWorkspaceSymbol, alreadyFoundSymbols: List<BackendWorkspaceSymbol>): BackendWorkspaceSymbolEqualityProvider.ComparisonResult? {
    for (oldSymbol in alreadyFoundSymbols) {
      // areEqual receives the new symbol first and the stored one second.
      if (areEqual(newSymbol, oldSymbol)) {
        return BackendWorkspaceSymbolEqualityProvider.ComparisonResult.Skip
      }
    }
    // Null means no earlier symbol matched, which includes an empty list. The first match ends the
    // scan.
    return null
  }

  /**
   * Implement this method with concrete comparison logic between two symbols.
   */
  abstract fun areEqual(newSymbol: BackendWorkspaceSymbol, oldSymbol: BackendWorkspaceSymbol): Boolean
}
