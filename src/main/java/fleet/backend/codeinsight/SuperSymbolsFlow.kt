/*
 * Validates the position against the receiver, then runs findSymbolsAroundOffset with
 * SuperSymbolsProvider and replays the collected results as a flow.
 */
package fleet.backend.codeinsight

import com.intellij.psi.PsiFile
import fleet.api.Location
import fleet.api.SourcePosition
import fleet.protocol.code.navigation.SymbolDefinition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class SuperSymbolsFlow(private val receiver: BackendTypeHierarchyApi, private val elementPosition: SourcePosition, private val psiFile: PsiFile): Function0<Flow<SymbolDefinition>> {
  override fun invoke(): Flow<SymbolDefinition> {
    receiver.validate(elementPosition as Location)
    val offset = elementPosition.offset.toInt()
    // toList forces the lazy sequence during invoke, so PSI is read in this call and not when the
    // flow is collected.
    return findSymbolsAroundOffset(psiFile, offset, SuperSymbolsProvider).toList().asFlow()
  }
}
