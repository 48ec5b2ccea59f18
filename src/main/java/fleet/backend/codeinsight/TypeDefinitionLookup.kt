/*
 * Finds type declarations for the symbol at the origin offset and returns them as a flow. Invoking
 * it validates the location, maps the document to its PSI file and tries the target element at
 * that offset. Only if no target element is found does it resolve the reference there and gather
 * declarations from every resolve result.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiPolyVariantReference
import fleet.api.Location
import fleet.api.SourcePosition
import fleet.backend.FleetEditor
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.navigation.SymbolDefinition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

internal class TypeDefinitionLookup(
    private val api: BackendNavigationApi,
    private val origin: SourcePosition,
    private val project: Project,
    private val docInfo: DocumentInfo,
    private val editor: FleetEditor,
) : () -> Flow<SymbolDefinition> {
    override fun invoke(): Flow<SymbolDefinition> {
        api.validate(origin as Location)
        val file = PsiDocumentManager.getInstance(project).getPsiFile(docInfo.document) ?: return emptyFlow()
        val backendEditor = editor as Editor
        val offset = origin.offset.toInt()

        // Target element flags: referenced element, element name and lookup item accepted
        TargetElementUtil.getInstance().findTargetElement(backendEditor, 11, offset)
            ?.let {
                return collectTypeDeclarations(it, backendEditor, offset).asFlow()
            }

        val ref = TargetElementUtil.findReference(backendEditor, offset)
        // Only poly-variant references are resolved, and any other reference, or none at all,
        // gives an empty flow.
        if (ref !is PsiPolyVariantReference) {
            return emptyFlow()
        }

        val flow = ref.multiResolve(false)
            .flatMap {
                val element = it.element
                // Results whose element is null, or whose declaration list is null, add nothing,
                // so one unresolved variant does not end the lookup.
                if (element == null) {
                    emptyList()
                } else {
                    collectTypeDeclarations(element, backendEditor, offset)
                    ?: emptyList()
                }
            }
        return flow
            .asFlow()
    }
}
