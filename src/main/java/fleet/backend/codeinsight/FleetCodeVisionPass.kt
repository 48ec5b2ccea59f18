/*
 * Gathers code-vision data from every registered Provider extension for each PSI element and, when
 * any exists, attaches a silent annotation whose enforced text attributes carry that data.
 * SeverityProvider registers the custom severity that annotation uses. Data flows from providers
 * through annotate into AttributesWithData.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.SeveritiesProvider
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import fleet.protocol.code.daemon.DaemonApi.CodeVisionElementData

internal class FleetCodeVisionPass : Annotator {
  interface Provider {
    companion object {
      const val DEFAULT_QUERY_LIMIT = 100

      val EP: ExtensionPointName<Provider> =
        ExtensionPointName.create("fleet.backend.codeinsight.codeVision.provider")
    }

    fun collectInterlineInfo(element: PsiElement): Sequence<CodeVisionElementData>
  }

  /**
   * Subclassing TextAttributes lets provider data travel inside the annotation's enforced
   * attributes; as a data class, equality compares the list.
   */
  data class AttributesWithData(val data: List<CodeVisionElementData>) : TextAttributes()

  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    @OptIn(ExperimentalStdlibApi::class)
    buildList {
      for (provider in Provider.EP.extensionList) {
        // Results from all providers are concatenated in extension order, and duplicates are kept.
        addAll(provider.collectInterlineInfo(element))
      }
    }.takeIf { it.isNotEmpty() }?.let { data ->
      holder.newSilentAnnotation(SeverityProvider.SEVERITY)
        .enforcedTextAttributes(AttributesWithData(data))
        .create()
    }
  }

  internal class SeverityProvider : SeveritiesProvider() {
    override fun getSeveritiesHighlightInfoTypes(): List<HighlightInfoType> {
      return listOf(HighlightInfoType.HighlightInfoTypeImpl(SEVERITY, KEY))
    }

    companion object {
      /**
       * Reuses the weak-warning level, so it ranks with weak warnings when severities are
       * compared.
       */
      val SEVERITY = HighlightSeverity("CodeVision", HighlightSeverity.WEAK_WARNING.myVal)
      private val KEY: TextAttributesKey = TextAttributesKey.createTextAttributesKey("CODE_VISION")
    }
  }
}
