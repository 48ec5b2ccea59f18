/*
 * Adapts batches of find-symbols items into lists of navigatable PSI elements, converting each
 * item through the backend API and passing every batch on to the downstream collector.
 */
package fleet.backend.codeinsight.symbols

import com.intellij.psi.NavigatablePsiElement
import com.intellij.usages.findSymbols.api.FindSymbolsEngine
import kotlinx.coroutines.flow.FlowCollector

internal class FindSymbolsCollector(
    private val downstream: FlowCollector<List<NavigatablePsiElement>?>,
    private val api: BackendFindSymbolsApi,
) : FlowCollector<List<FindSymbolsEngine.NavigatableFindSymbolItem>> {
    override suspend fun emit(value: List<FindSymbolsEngine.NavigatableFindSymbolItem>) {
        // Items the API cannot unwrap are dropped, so a forwarded list can be shorter than its
        // batch or empty, but it is never null.
        downstream.emit(value.mapNotNull { item ->
            api.tryUnwrapAsNavigatablePsiElement(item)
        })
    }
}
