package fleet.backend.codeinsight.symbols

import com.intellij.openapi.extensions.ExtensionPointName

/** Decides whether a found symbol duplicates (or replaces) symbols found before it. */
interface BackendWorkspaceSymbolEqualityProvider {
  /** Null keeps [newSymbol] beside those found; otherwise it is skipped or replaces some of them. */
  fun compareSymbols(newSymbol: BackendWorkspaceSymbol, alreadyFoundSymbols: List<BackendWorkspaceSymbol>): ComparisonResult?

  sealed class ComparisonResult {
    object Skip : ComparisonResult()
    class Replace(val toBeReplaced: List<IndexedValue<BackendWorkspaceSymbol>>) : ComparisonResult()
  }

  companion object {
    val EP_NAME: ExtensionPointName<BackendWorkspaceSymbolEqualityProvider> =
      ExtensionPointName.create("fleet.backend.codeinsight.symbols.equalityProvider")

    /** The providers of the extension point asked in turn: the first that decides, decides. */
    fun createFromAllExistingProviders(): BackendWorkspaceSymbolEqualityProvider {
      val providers = EP_NAME.extensionList
      return object : BackendWorkspaceSymbolEqualityProvider {
        override fun compareSymbols(newSymbol: BackendWorkspaceSymbol, alreadyFoundSymbols: List<BackendWorkspaceSymbol>) =
          providers.firstNotNullOfOrNull { it.compareSymbols(newSymbol, alreadyFoundSymbols) }
      }
    }
  }
}
