// Stands in for a language plugin of the host: the stand-in language's code insight: its syntax highlighter (keywords,
// strings, numbers, comments), completion (the project's declared names and the keywords), and an annotator that warns on
// a reference whose name nothing declares, with a fix that declares it (`val <name> = 0` on the line above).
package host.plain

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

class PlainTokensSyntaxHighlighter : SyntaxHighlighter {
  override fun getHighlightingLexer(): Lexer = PlainTokensLexer()

  override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> = when (tokenType) {
    PlainTokenTypes.KEYWORD -> arrayOf(DefaultLanguageHighlighterColors.KEYWORD)
    PlainTokenTypes.STRING -> arrayOf(DefaultLanguageHighlighterColors.STRING)
    PlainTokenTypes.NUMBER -> arrayOf(DefaultLanguageHighlighterColors.NUMBER)
    PlainTokenTypes.COMMENT -> arrayOf(DefaultLanguageHighlighterColors.LINE_COMMENT)
    else -> emptyArray()
  }
}

class PlainTokensCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    val project = parameters.originalFile.project
    PlainTokensDeclarations.files(project, parameters.originalFile)
      .flatMap { PlainTokensDeclarations.declarations(it) }
      .filter { it.textRange.endOffset != parameters.offset || it.containingFile != parameters.originalFile }
      .map { it.name }.distinct()
      .forEach { result.addElement(LookupElementBuilder.create(it).withTypeText("declaration")) }
    PlainTokenTypes.KEYWORDS.forEach { result.addElement(LookupElementBuilder.create(it).bold()) }
  }
}

class PlainTokensUnresolvedNameAnnotator : Annotator {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    val reference = (element as? PlainIdentifier)?.reference ?: return
    if (reference.resolve() != null) return
    holder.newAnnotation(HighlightSeverity.WARNING, "Unresolved name: ${element.name}").withFix(DeclareNameFix(element.name)).create()
  }
}

/** Declares [name] as `val <name> = 0` on a line of its own above the line of the reference at the caret. */
class DeclareNameFix(private val name: String) : IntentionAction {
  override val text: String get() = "Declare '$name'"

  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = editor != null

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    val document = editor?.document ?: return
    val lineStart = document.getLineStartOffset(document.getLineNumber(editor.caretModel.offset))
    val indent = document.text.substring(lineStart).takeWhile { it == ' ' || it == '\t' }
    document.insertString(lineStart, "${indent}val $name = 0\n")
  }
}
