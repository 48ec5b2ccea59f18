/*
 * Runs a definitions search for a PSI element and sends one symbol declaration per result into the
 * given channel, handling each result in its own coroutine.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.progress.runUnderIndicator
import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.intellij.usageView.UsageViewShortNameLocation
import fleet.backend.readAction
import fleet.protocol.code.navigation.SymbolDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

suspend fun CoroutineScope.collectSubSymbols(
  targetElement: PsiElement,
  channel: ProducerScope<SymbolDefinition>,
): Unit = runUnderIndicator {
  DefinitionsScopedSearch.search(targetElement).forEach { element ->
    launch {
      // The declaration is built inside a read action, and each result gets its own launched
      // coroutine.
      readAction {
        element.symbolDeclaration(UsageViewShortNameLocation.INSTANCE)
      }.let {
        channel.trySendBlocking(it)
      }
    }
    // Returning true lets the search continue, so every result gets processed.
    true
  }
}
