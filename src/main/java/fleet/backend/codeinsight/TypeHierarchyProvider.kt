/*
 * Declares a per-language extension for listing a PSI element's super symbols and finding its
 * enclosing definition.
 */
package fleet.backend.codeinsight

import com.intellij.lang.LanguageExtension
import com.intellij.psi.PsiElement
import fleet.protocol.code.navigation.SymbolDefinition
import kotlin.sequences.Sequence

interface TypeHierarchyProvider {
    fun getSuperSymbols(element: PsiElement): Sequence<SymbolDefinition>?
    fun findEnclosingDefinition(element: PsiElement): PsiElement?

    companion object {
        // Implementations are registered and looked up per language under this key.
        val EP: LanguageExtension<TypeHierarchyProvider> = LanguageExtension("fleet.backend.codeinsight.typeHierarchyProvider")
    }
}
