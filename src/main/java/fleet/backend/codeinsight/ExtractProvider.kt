/*
 * Declares a pluggable extract action, registered under the extension point below, that narrows a
 * selection to expressions, then to a target and its occurrences, then to a string-keyed choice,
 * before extracting.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import kotlin.reflect.KClass

interface ExtractProvider<E : PsiElement, T : PsiElement, C> {
  val type: IJExtractType
  fun isAvailable(psiFile: PsiFile, offset: Int): Boolean
  fun getExpressions(psiFile: PsiFile, selection: TextRange): List<E>
  fun getTargetsAndOccurrences(expression: E): Pair<List<T>, List<E>>
  fun getOccurrenceChoices(expression: E, target: T): Map<String, C>
  fun doExtract(expression: E, target: T, choiceIdentity: C, editor: Editor?)
  /**
   * The extension point holds star-projected providers, so these classes let callers check E and T
   * at runtime.
   */
  fun getExpressionTypes(): Pair<KClass<E>, KClass<T>>

  companion object {
    val EP: ExtensionPointName<ExtractProvider<*, *, *>> = ExtensionPointName.create("fleet.backend.codeinsight.extract.provider")
  }
}
