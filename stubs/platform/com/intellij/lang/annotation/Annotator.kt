// Stands in for the IDE platform: annotators (registered at com.intellij.annotator for a language) look at each PSI element
// of a file and report annotations: a range with a severity, a message, text attributes and fixes.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface Annotator {
  fun annotate(element: PsiElement, holder: AnnotationHolder)

  companion object {
    private val EP_NAME = ExtensionPointName.create<LanguageExtensionPoint<Annotator>>("com.intellij.annotator")

    @JvmStatic
    fun forLanguage(language: String): List<Annotator> = EP_NAME.extensionList.filter { it.language == language || it.language == "any" }.map { it.getInstance() }
  }
}

/** Severities in rising order of their values. */
class HighlightSeverity(val name: String, @JvmField val myVal: Int) : Comparable<HighlightSeverity> {
  override fun compareTo(other: HighlightSeverity): Int = myVal.compareTo(other.myVal)

  override fun toString() = name

  companion object {
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK_WARNING", 200)
    @JvmField val WARNING = HighlightSeverity("WARNING", 300)
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}

class Annotation(
  val startOffset: Int,
  val endOffset: Int,
  val severity: HighlightSeverity,
  val message: String?,
  val textAttributes: TextAttributesKey?,
  val enforcedTextAttributes: TextAttributes?,
  val fixes: List<IntentionAction>,
)

class AnnotationHolder(private val element: () -> PsiElement) {
  val annotations = mutableListOf<Annotation>()

  fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder = AnnotationBuilder(severity, message)

  fun newSilentAnnotation(severity: HighlightSeverity): AnnotationBuilder = AnnotationBuilder(severity, null)

  inner class AnnotationBuilder internal constructor(private val severity: HighlightSeverity, private val message: String?) {
    private var range: TextRange? = null
    private var key: TextAttributesKey? = null
    private var enforced: TextAttributes? = null
    private val fixes = mutableListOf<IntentionAction>()

    fun range(range: TextRange) = apply { this.range = range }
    fun textAttributes(key: TextAttributesKey) = apply { this.key = key }
    fun enforcedTextAttributes(attributes: TextAttributes?) = apply { enforced = attributes }
    fun withFix(fix: IntentionAction) = apply { fixes.add(fix) }

    // Nothing here checks that create is called once or at all, unlike the platform's builder,
    // which rejects a second create and reports builders left uncreated.
    fun create() {
      val at = range ?: element().textRange
      annotations.add(Annotation(at.startOffset, at.endOffset, severity, message, key, enforced, fixes.toList()))
    }
  }
}
