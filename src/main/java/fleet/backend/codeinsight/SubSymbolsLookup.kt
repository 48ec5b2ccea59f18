/*
 * Looks up the implementations of the symbol at a source position in a Fleet editor. Invoking it
 * validates the position, resolves the target element at its offset, and returns that element's
 * presentation together with a flow of implementation declarations. The search runs only when the
 * returned flow is collected, and each found implementation that maps to a source element and file
 * is sent as a declaration.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.navigation.ImplementationSearcher
import com.intellij.codeInsight.navigation.targetPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

import fleet.api.SourcePosition
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.backend.FleetEditor
import fleet.backend.ui.toProtocolIcon
import fleet.protocol.code.navigation.FindSymbolDefinitionResult
import fleet.protocol.code.navigation.SymbolDeclarationChunk
import fleet.util.async.chunked

import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow

internal class SubSymbolsLookup(private val api: BackendTypeHierarchyApi,
                                private val elementPosition: SourcePosition,
                                private val editor: FleetEditor) : () -> FindSymbolDefinitionResult {
  override fun invoke(): FindSymbolDefinitionResult {
    api.validate(elementPosition)
    val offset = elementPosition.offset.toInt()
    // The flags come from ImplementationSearcher, so the target is resolved the same way the
    // implementation search expects.
    val element = TargetElementUtil.getInstance().findTargetElement(editor as Editor, ImplementationSearcher.getFlags(), offset)
    if (element == null) {
      // With no element at the offset, the result has no presentation and a flow that emits
      // nothing.
      return FindSymbolDefinitionResult(emptyList(), emptyFlow())
    }
    return FindSymbolDefinitionResult(
      targetPresentation(element).run { UsagesTargetPresentation(presentableText, icon?.toProtocolIcon()) }.let { listOf(it) },
      // Sends the implementations of the target element and groups them into chunks
      channelFlow {
        coroutineScope {
          runCatchingCancellable {
            ImplementationSearcher.getSelf().searchForImplementations(listOf<PsiElement>(element),
                                                                      editor as Editor,
                                                                      false) { implementation ->
              implementation.navigationElement.asWmElementOrNull { subElement ->
                subElement.sourcePsiFile.asWmFileOrNull { subFile ->
                  trySendBlocking(subElement.createDeclaration(subElement.position(subFile, subElement.textRange)))
                }
              }
              // Returning true keeps the search going, including after implementations skipped
              // because they have no matching element or file.
              true
            }
          }.getOrElse { rethrowCancellation(it) }
        }
      }.chunked(::SymbolDeclarationChunk)
    )
  }
}
