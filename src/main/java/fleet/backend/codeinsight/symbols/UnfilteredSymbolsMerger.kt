/*
 * Concatenates two symbol lists, with all of item1's entries before item2's and duplicates kept.
 */
package fleet.backend.codeinsight.symbols

internal object UnfilteredSymbolsMerger {

  fun merge(
    item1: List<BackendWorkspaceSymbol>,
    item2: List<BackendWorkspaceSymbol>,
  ): List<BackendWorkspaceSymbol> = item1 + item2
}
