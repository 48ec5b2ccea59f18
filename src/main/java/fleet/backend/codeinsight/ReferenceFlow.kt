/*
 * Finds every reference to a PSI element and, when invoked as a function, emits one symbol
 * definition per reference, holding its location, icon and reference text.
 */
package fleet.backend.codeinsight

import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.ReferencesSearch
import fleet.backend.ui.toProtocolIcon
import fleet.protocol.code.navigation.SymbolDefinition
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

internal class ReferenceFlow(
  private val navigatable: Navigatable,
) : Function0<Flow<SymbolDefinition>> {
  override fun invoke(): Flow<SymbolDefinition> {
    // The navigatable must be a PsiElement or this cast throws; map collects all matches into a
    // list before asFlow, so the search runs here, not when the flow is collected.
    val references = ReferencesSearch.search(navigatable as PsiElement)
    return references.map { reference ->
      val element = reference.element
      SymbolDefinition(element.sourceLocation(), SymbolDefinition.Presentation(
        element.getIcon(0).toProtocolIcon(),
        reference.canonicalText,
      ))
    }.asFlow()
  }
}
