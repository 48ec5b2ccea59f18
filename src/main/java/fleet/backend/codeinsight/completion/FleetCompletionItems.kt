/*
 * Converts IntelliJ completion lookup elements and live templates into Fleet protocol completion
 * items. asCompletionItem builds the basic item from an element's presentation, its prefix matcher
 * and the given priorities. asDeclarativeInsert wraps that basic item with post-insert patches
 * keyed by completion characters. asSnippetCompletionItem rewrites a template's $NAME$ variables
 * into numbered ${n} placeholders, which getTemplateVariableInfos assigns. extractStartIndex then
 * uses the same numbering to choose the placeholder a snippet starts on.
 */
package fleet.backend.codeinsight.completion

import com.intellij.codeInsight.completion.CompositeDeclarativeInsertHandler
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.template.ExpressionContext
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElementImpl
import com.intellij.codeInsight.template.impl.Variable
import com.intellij.refactoring.rename.inplace.MyLookupExpression
import fleet.api.codeinsight.ProtocolIcon
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionItemTag
import fleet.protocol.code.completion.DeclarativePayloadItem
import fleet.protocol.code.completion.RelativeTextEdit
import fleet.protocol.code.completion.VariableInformation
import fleet.util.UID
import java.util.EnumSet

fun LookupElement.asCompletionItem(
  presentation: LookupElementPresentation,
  matcher: PrefixMatcher,
  uid: UID,
  icon: ProtocolIcon?,
  priorityMajor: Int,
  priorityMinor: Int,
): CompletionItem.Basic {
  // The element's main lookup string is added to its other lookup strings, and insertionText is
  // sent only when more than one string results, which tells the client which one to insert.
  val lookupStrings = allLookupStrings + lookupString
  // Case sensitivity is reported only for a CamelHumpMatcher that is case-sensitive, and any other
  // matcher yields false. prefixLength is the length of the text already typed that the item will
  // cover.
  return CompletionItem.Basic(uid = uid,
                              lookupStrings = lookupStrings,
                              presentationText = presentation.itemText,
                              insertionText = if (lookupStrings.size > 1) lookupString else null,
                              presentationTailText = presentation.tailText,
                              presentationTypeText = presentation.typeText,
                              icon = icon,
                              isCaseSensitive = matcher is CamelHumpMatcher && matcher.isCaseSensitive,
                              tags = EnumSet.noneOf(CompletionItemTag::class.java).apply {
                                // A struck-out presentation is the only source of a tag here, so
                                // every other item gets an empty tag set.
                                if (presentation.isStrikeout) add(CompletionItemTag.Deprecated)
                              },
                              prefixLength = matcher.prefix.length,
                              presentationMajor = priorityMajor,
                              presentationMinor = priorityMinor.toLong())
}

/**
 * Each handler entry becomes one payload item keyed by its completion characters. Its text
 * operations are destructured into insertion point, expected content and new text, and the caret
 * offset is widened to Long.
 */
fun CompositeDeclarativeInsertHandler.asDeclarativeInsert(
  element: LookupElement,
  uid: UID,
  matcher: PrefixMatcher,
  presentation: LookupElementPresentation,
  priorityMajor: Int,
  icon: ProtocolIcon?,
  priorityMinor: Int,
): CompletionItem.DeclarativeInsert {
  // Post-completion runs only for a patch that has a post-insert handler.
  val declarativeItems = handlers.mapValues { it.value.value }.map { (key, value) ->
    DeclarativePayloadItem(completionChars = key,
                           invokePostCompletion = value.postInsertHandler != null,
                           relativeTextEdits = value.textOperations.map { (rangeInsertionPoint, rangeExpectedContent, newText) ->
                             RelativeTextEdit(rangeInsertionPoint = rangeInsertionPoint,
                                              rangeExpectedContent = rangeExpectedContent,
                                              newText = newText)
                           },
                           cursorOffsetAfter = value.offsetToPutCaret.toLong())
  }
  // The basic part is built exactly as for plain elements, so declarative items share
  // presentation, matching and priority with them.
  val basic = element.asCompletionItem(presentation, matcher, uid, icon, priorityMajor, priorityMinor)
  return CompletionItem.DeclarativeInsert(basic = basic,
                                          postInsertPatches = declarativeItems)
}

fun LiveTemplateLookupElementImpl.asSnippetCompletionItem(uid: UID,
                                                          matcher: PrefixMatcher,
                                                          presentation: LookupElementPresentation,
                                                          priorityMajor: Int,
                                                          icon: ProtocolIcon?,
                                                          priorityMinor: Int): CompletionItem.Snippet {

  // No expression context is passed, so allowedValues comes out empty for every variable in a
  // snippet.
  val templateVariables = getTemplateVariableInfos(this.template, null)
  // For example, "for ($VAR$ : $LIST$) {$END$}" with segments VAR, LIST and END becomes "for (${1}
  // : ${2}) {${0}}". Each replace covers every occurrence of that name.
  val template = templateVariables.fold(this.template.string) { acc, info ->
    acc.replace("$" + info.name + "$", "\${" + info.placeholderIndex + "}")
  }
  return CompletionItem.Snippet(presentationTypeText = presentation.typeText,
                                lookupString = lookupString,
                                template = template,
                                templateVariables = templateVariables,
                                shortenLongNames = this.template.isToShortenLongNames,
                                shortenFqNamesLanguages = emptyList(),
                                icon = icon,
                                uid = uid,
                                prefixLength = matcher.prefix.length,
                                presentationMajor = priorityMajor,
                                presentationMinor = priorityMinor.toLong())
}

/**
 * Returns one entry per template segment, in segment order. The entry's placeholder index comes
 * from the segment's position, except that END always gets 0.
 */
fun getTemplateVariableInfos(template: Template, expressionContext: ExpressionContext?): List<VariableInformation> {
  val variableInfos = mutableListOf<VariableInformation>()
  (0 until template.segmentsCount).forEach { index ->

    val segmentName = template.getSegmentName(index)
    // the END segment is always placeholder 0, the others are numbered from 1
    val segmentOffset = when (segmentName) {
      "END" -> 0
      else -> index + 1
    }
    // A segment with no declared variable of the same name gets empty default and expression texts
    // and always requires input.
    val variable = template.variables.find { variable -> variable.name == segmentName }
    val variableInformation = when {
      variable == null -> VariableInformation(placeholderIndex = segmentOffset,
                                              name = segmentName,
                                              defaultText = "",
                                              expression = "",
                                              requiresExplicitInput = true)
      else -> {
        // Every quote character is removed from the default value string before it is sent as
        // default text.
        val defaultValue = variable.defaultValueString.stripQuotes()
        val expression = variable.expressionString
        // Allowed values are filled only when a context is given and the variable's expression is
        // a MyLookupExpression. Otherwise the list stays empty.
        val allowedValues = expressionContext?.let { ctx ->
          (variable.expression as? MyLookupExpression)?.calculateLookupItems(ctx)?.map(LookupElement::getLookupString)
        } ?: emptyList()
        // A stop is required when the variable asks for it, at placeholder 0, or when the template
        // declares at most one variable. A template with a single variable therefore always stops
        // at it.
        val alwaysStopAt = variable.isAlwaysStopAt || segmentOffset == 0 || template.variables.isSingleOrEmpty()
        VariableInformation(placeholderIndex = segmentOffset,
                            name = segmentName,
                            defaultText = defaultValue,
                            expression = expression,
                            allowedValues = allowedValues,
                            requiresExplicitInput = alwaysStopAt)
      }
    }
    variableInfos.add(variableInformation)
  }
  return variableInfos
}

private fun List<*>.isSingleOrEmpty(): Boolean {
  return size <= 1
}

/**
 * Picks the placeholder index where snippet navigation begins. A variable info whose name matches
 * no template variable counts as not skipped on start. The list needs at least one entry, because
 * first() is called on it.
 */
fun extractStartIndex(
  templateVariables: List<Variable>,
  variableInfos: List<VariableInformation>,
): Int {
  val placeholders = variableInfos.map { variableInfo ->
    val variable = templateVariables.find { variable -> variable.name == variableInfo.name }
    val skipOnStart = variable?.skipOnStart() ?: false
    variableInfo.placeholderIndex to skipOnStart
  }

  // Duplicate indices keep their first entry, and the rest are sorted ascending. Then 0 is moved
  // last: indices 0, 1, 2 give the order 1, 2, 0. If 1 is skipped on start the result is 2, and if
  // all three are skipped it is 0.
  val sorted = placeholders.distinctBy { (index, _) ->
    index
  }.sortedBy { (index, _) ->
    index
  }.let { sortedPlaceholders ->
    val first = sortedPlaceholders.first()
    // placeholder 0 (the end) moves from the first place to the last one
    if (first.first == 0) {
      sortedPlaceholders.drop(1) + first
    }
    else {
      sortedPlaceholders
    }
  }

  // we cannot start on any placeholder that is skipped on start
  return sorted.firstOrNull { (_, skipOnStart) -> !skipOnStart }?.first ?: sorted.last().first
}

/**
 * Removes every character found in Conversion.quotations anywhere in the string, not only at its
 * ends.
 */
private fun String.stripQuotes(): String {
  return filterNot { it in Conversion.quotations }
}
