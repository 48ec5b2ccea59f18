// Stands in for the IDE platform: code completion: the parameters of a run, the prefix matcher, the result set that the
// contributors (registered at com.intellij.completion.contributor for a language) fill, and the service that runs them.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

enum class CompletionType { BASIC, SMART, CLASS_NAME }

class CompletionParameters(
  /** The leaf at the caret, or the file where the caret stands in no leaf. */
  val position: PsiElement,
  val originalFile: PsiFile,
  val completionType: CompletionType,
  val offset: Int,
  val invocationCount: Int,
  val editor: Editor,
)

abstract class PrefixMatcher(val prefix: String) {
  abstract fun prefixMatches(name: String): Boolean

  abstract fun cloneWithPrefix(prefix: String): PrefixMatcher

  open fun prefixMatches(element: LookupElement): Boolean = element.allLookupStrings.any { prefixMatches(it) }
}

class CompletionResult(val lookupElement: LookupElement, val prefixMatcher: PrefixMatcher)

/** Takes the contributors' items that its matcher accepts. */
class CompletionResultSet(val prefixMatcher: PrefixMatcher, private val consumer: (CompletionResult) -> Unit) {
  var isStopped: Boolean = false
    private set

  fun addElement(element: LookupElement) {
    if (prefixMatcher.prefixMatches(element)) consumer(CompletionResult(element, prefixMatcher))
  }

  fun addAllElements(elements: Iterable<LookupElement>) = elements.forEach(::addElement)

  fun withPrefixMatcher(prefix: String): CompletionResultSet = CompletionResultSet(prefixMatcher.cloneWithPrefix(prefix), consumer)

  fun stopHere() {
    isStopped = true
  }
}

open class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}

  open fun beforeCompletion(context: CompletionInitializationContext) {}

  companion object {
    @JvmField
    val EP = ExtensionPointName.create<LanguageExtensionPoint<CompletionContributor>>("com.intellij.completion.contributor")

    @JvmStatic
    fun forLanguage(language: String): List<CompletionContributor> =
      EP.extensionList.filter { it.language == language || it.language == "any" }.map { it.getInstance() }
  }
}

/** What a completion run starts from: its file, editor and offsets; contributors may move the identifier's end. */
class CompletionInitializationContext(val editor: Editor, val file: PsiFile, val completionType: CompletionType, val offsetMap: OffsetMap) {
  val startOffset: Int get() = offsetMap.getOffset(START_OFFSET)

  companion object {
    @JvmField val START_OFFSET = OffsetKey.create("startOffset")
    @JvmField val SELECTION_END_OFFSET = OffsetKey.create("selectionEnd")
    @JvmField val IDENTIFIER_END_OFFSET = OffsetKey.create("identifierEnd")
  }
}

abstract class CompletionService {
  /**
   * Runs the contributors of the position's language, each with a result set whose matcher takes the identifier's text
   * before the offset as the prefix.
   */
  fun performCompletion(parameters: CompletionParameters, consumer: (CompletionResult) -> Unit) {
    val text = parameters.originalFile.node.text
    var start = parameters.offset
    while (start > 0 && (text[start - 1].isLetterOrDigit() || text[start - 1] == '_')) start--
    val result = CompletionResultSet(createMatcher(text.substring(start, parameters.offset)), consumer)
    for (contributor in CompletionContributor.forLanguage(parameters.originalFile.language.id)) {
      contributor.fillCompletionVariants(parameters, result)
      if (result.isStopped) break
    }
  }

  open fun createMatcher(prefix: String): PrefixMatcher = com.intellij.codeInsight.completion.impl.CamelHumpMatcher(prefix)

  companion object {
    private val instance = object : CompletionService() {}

    @JvmStatic
    fun getCompletionService(): CompletionService = instance
  }
}
