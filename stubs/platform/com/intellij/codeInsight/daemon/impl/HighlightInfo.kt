// Stands in for the IDE platform: the headless highlighting run of a file: the syntax highlighter's token attributes, then the
// annotators of the file's language on every element; each result is a highlight info with its quick fixes. The
// intentions at an offset are the fixes of the problems that hold it.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class HighlightInfo(
  val startOffset: Int,
  val endOffset: Int,
  val severity: HighlightSeverity,
  val description: String?,
  val forcedTextAttributesKey: TextAttributesKey?,
  val quickFixActions: List<IntentionActionDescriptor>,
  val forcedTextAttributes: TextAttributes? = null,
) {
  class IntentionActionDescriptor(val action: IntentionAction)

  override fun toString() = "HighlightInfo($startOffset-$endOffset $severity $description $forcedTextAttributesKey)"
}

object DaemonCodeAnalyzerEx {
  /** Highlights the whole file: its tokens' attributes first, then what its annotators report. */
  @JvmStatic
  fun runMainPasses(file: PsiFile): List<HighlightInfo> {
    val infos = mutableListOf<HighlightInfo>()
    SyntaxHighlighter.forLanguage(file.language)?.let { highlighter ->
      val lexer = highlighter.getHighlightingLexer()
      lexer.start(file.node.text)
      while (lexer.tokenType != null) {
        highlighter.getTokenHighlights(lexer.tokenType!!).firstOrNull()?.let {
          infos.add(HighlightInfo(lexer.tokenStart, lexer.tokenEnd, HighlightSeverity.INFORMATION, null, it, emptyList()))
        }
        lexer.advance()
      }
    }
    val annotators = Annotator.forLanguage(file.language.id)
    if (annotators.isNotEmpty()) {
      fun visit(element: PsiElement) {
        val holder = AnnotationHolder { element }
        annotators.forEach { it.annotate(element, holder) }
        holder.annotations.mapTo(infos) { a ->
          HighlightInfo(a.startOffset, a.endOffset, a.severity, a.message, a.textAttributes, a.fixes.map { HighlightInfo.IntentionActionDescriptor(it) },
                        a.enforcedTextAttributes)
        }
        element.children.forEach(::visit)
      }
      file.children.forEach(::visit)
    }
    return infos
  }
}

object ShowIntentionsPass {
  /** The fixes of errors, those of lesser problems, and the intentions (this platform registers none). */
  class IntentionsInfo(val errorFixesToShow: List<HighlightInfo.IntentionActionDescriptor>,
                       val inspectionFixesToShow: List<HighlightInfo.IntentionActionDescriptor>,
                       val intentionsToShow: List<HighlightInfo.IntentionActionDescriptor> = emptyList())

  /** The available fixes of the problems at the editor's caret. */
  @JvmStatic
  fun getActionsToShow(editor: Editor, file: PsiFile): IntentionsInfo {
    val offset = editor.caretModel.offset
    val (errors, others) = DaemonCodeAnalyzerEx.runMainPasses(file)
      .filter { it.severity > HighlightSeverity.INFORMATION && offset in it.startOffset..it.endOffset }
      .partition { it.severity >= HighlightSeverity.ERROR }
    fun fixes(problems: List<HighlightInfo>) = problems.flatMap { it.quickFixActions }.filter { it.action.isAvailable(file.project, editor, file) }
    return IntentionsInfo(fixes(errors), fixes(others))
  }
}
