// Stands in for a language plugin of the host: the stand-in language's formatter (each line indented by its brace depth,
// trailing spaces trimmed) and its extract variable (a selected token becomes `val value = <token>` on a line above).
package host.plain

import com.intellij.formatting.FormattingModelBuilder
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import fleet.backend.codeinsight.ExtractProvider
import fleet.backend.codeinsight.IJExtractType
import kotlin.reflect.KClass

class PlainTokensFormatter : FormattingModelBuilder {
  override fun reformat(file: PsiFile, document: Document, ranges: List<TextRange>, indentOptions: CommonCodeStyleSettings.IndentOptions) {
    val braces = PlainTokensSyntax.significant(file).filter { it.elementType == PlainTokenTypes.LBRACE || it.elementType == PlainTokenTypes.RBRACE }
    val lines = (0 until document.lineCount).filter { line ->
      val lineRange = TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))
      ranges.any { it.intersects(lineRange) }
    }
    for (line in lines.reversed()) {
      val start = document.getLineStartOffset(line)
      val end = document.getLineEndOffset(line)
      val text = document.getText(TextRange(start, end))
      val content = text.trim { it == ' ' || it == '\t' }
      val depth = braces.filter { it.startOffset < start }.map { if (it.elementType == PlainTokenTypes.LBRACE) 1 else -1 }.sum() -
                  (if (content.startsWith("}")) 1 else 0)
      val unit = if (indentOptions.USE_TAB_CHARACTER) "\t" else " ".repeat(indentOptions.INDENT_SIZE)
      val formatted = if (content.isEmpty()) "" else unit.repeat(depth.coerceAtLeast(0)) + content
      if (formatted != text) document.replaceString(start, end, formatted)
    }
  }
}

/** Extracts a selected token into `val value = <token>` above its line; the choice is whether to replace its later occurrences too. */
class PlainTokensExtractVariable : ExtractProvider<PsiElement, PsiElement, Boolean> {
  override val type: IJExtractType get() = IJExtractType.VARIABLE

  override fun isAvailable(psiFile: PsiFile, offset: Int): Boolean = psiFile.language == PlainTokensLanguage

  override fun getExpressions(psiFile: PsiFile, selection: TextRange): List<PsiElement> =
    PlainTokensSyntax.significant(psiFile).map { it.psi }
      .filter { it.textRange == selection || (selection.length == 0 && it.textRange.contains(selection.startOffset)) }
      .filter { it.node.elementType in setOf(PlainTokenTypes.IDENTIFIER, PlainTokenTypes.NUMBER, PlainTokenTypes.STRING) }

  /** The target is the first token of the expression's line; the occurrences are the same tokens from there on. */
  override fun getTargetsAndOccurrences(expression: PsiElement): Pair<List<PsiElement>, List<PsiElement>> {
    val document = PsiDocumentManager.getInstance(expression.project).getDocument(expression.containingFile)!!
    val lineStart = document.getLineStartOffset(document.getLineNumber(expression.textRange.startOffset))
    val tokens = PlainTokensSyntax.significant(expression.containingFile).map { it.psi }
    val target = tokens.first { it.textRange.startOffset >= lineStart }
    return listOf(target) to tokens.filter { it.textRange.startOffset >= target.textRange.startOffset && it.text == expression.text }
  }

  override fun getOccurrenceChoices(expression: PsiElement, target: PsiElement): Map<String, Boolean> {
    val count = getTargetsAndOccurrences(expression).second.size
    return if (count > 1) mapOf("Replace this occurrence only" to false, "Replace all $count occurrences" to true) else mapOf("Extract" to false)
  }

  override fun doExtract(expression: PsiElement, target: PsiElement, choiceIdentity: Boolean, editor: Editor?) {
    val document = PsiDocumentManager.getInstance(expression.project).getDocument(expression.containingFile)!!
    val replaced = if (choiceIdentity) getTargetsAndOccurrences(expression).second else listOf(expression)
    for (occurrence in replaced.sortedByDescending { it.textRange.startOffset }) {
      document.replaceString(occurrence.textRange.startOffset, occurrence.textRange.endOffset, "value")
    }
    val anchor = target.textRange.startOffset
    val indent = document.getText(TextRange(document.getLineStartOffset(document.getLineNumber(anchor)), anchor))
    // The new variable is always named `value`, and nothing checks whether that name is already
    // declared. A real language's extract variable differs: it offers a name that does not clash
    // with names in scope.
    document.insertString(anchor, "val value = ${expression.text}\n$indent")
  }

  override fun getExpressionTypes(): Pair<KClass<PsiElement>, KClass<PsiElement>> = PsiElement::class to PsiElement::class
}
