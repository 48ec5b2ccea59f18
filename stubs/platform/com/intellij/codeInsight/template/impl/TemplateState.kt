// Stands in for the IDE platform: a live template being filled in an editor: where its text and its segments stand now
// (range markers that follow the edits), how it ended, and who listens to it.
package com.intellij.codeInsight.template.impl

import com.intellij.codeInsight.template.ExpressionContext
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingListener
import com.intellij.codeInsight.template.TextResult
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import java.util.concurrent.CopyOnWriteArrayList

class TemplateState(
  private val project: Project,
  private val editor: Editor,
  val template: Template,
  private val templateRange: RangeMarker,
  private val segments: List<RangeMarker>,
) {
  /** Set by the one who ends the template. */
  var exitCode: Int = 0

  private val listeners = CopyOnWriteArrayList<TemplateEditingListener>()

  val segmentsCount: Int get() = segments.size

  fun getSegmentRange(index: Int): TextRange = segments[index].textRange

  fun addTemplateStateListener(listener: TemplateEditingListener) {
    listeners.add(listener)
  }

  fun getExpressionContextForSegment(index: Int): ExpressionContext = object : ExpressionContext {
    override fun getProject(): Project = project
    override fun getEditor(): Editor = editor
    override fun getStartOffset(): Int = segments[index].startOffset
    override fun getTemplateStartOffset(): Int = templateRange.startOffset
    override fun getTemplateEndOffset(): Int = templateRange.endOffset
    override fun <T> getProperty(key: Key<T>): T? = null
    override fun getPsiElementAtStartOffset(): PsiElement? =
      PsiDocumentManager.getInstance(project).getPsiFile(editor.document)?.findElementAt(startOffset)
    override fun getVariableValue(variableName: String): TextResult? =
      (0 until segmentsCount).firstOrNull { template.getSegmentName(it) == variableName }
        ?.let { TextResult(editor.document.getText(getSegmentRange(it))) }
  }
}

/** Processes a template's text after it is placed (for example shortens the qualified names in it). */
interface TemplateOptionalProcessor {
  fun processText(project: Project, template: Template, document: com.intellij.openapi.editor.Document, templateRange: RangeMarker, editor: Editor)

  companion object {
    @JvmField
    val EP_NAME = com.intellij.openapi.extensions.ExtensionPointName.create<TemplateOptionalProcessor>("com.intellij.liveTemplateOptionalProcessor")
  }
}
