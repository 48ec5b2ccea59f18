/*
 * Records what a parameter-info presenter would render for one entry, instead of drawing it: the
 * plain text and the highlight offsets are kept in read-only properties for later inspection. The
 * parameter owner, the current parameter index and the enabled flag come from the shared
 * MockUpdateParameterInfoContext, and the enabled flag is keyed by this entry's index. HTML given
 * to setupRawUIComponentPresentation has its tags stripped, its highlight taken from the first
 * bold span, and its entities unescaped.
 */
package fleet.backend.codeinsight

import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import java.awt.Color

/**
 * Mock [ParameterInfoUIContext].
 */
internal open class MockParameterInfoUIContext(
    private val index: Int,
    private val updateContext: MockUpdateParameterInfoContext
) : ParameterInfoUIContext {

    override fun getParameterOwner(): PsiElement? = updateContext.parameterOwner

    /**
     * Last text stored by either setup method; null until one of them has run.
     */
    var text: String? = null
        private set

    /**
     * The highlight offsets start at 0 and keep their last value until a setup method replaces
     * them.
     */
    var highlightStart: Int = 0
        private set

    var highlightEnd: Int = 0
        private set

    override fun getCurrentParameterIndex(): Int = updateContext.getCurrentParameterIndex()

    override fun setupUIComponentPresentation(
        text: String, highlightStartOffset: Int, highlightEndOffset: Int,
        isDisabled: Boolean, strikeout: Boolean, isDisabledBeforeHighlight: Boolean,
        background: Color?
    ): String {
        // Only the text and offsets are kept; the disabled, strikeout and background arguments are
        // ignored, and the text is returned unchanged.
        this.text = text
        this.highlightStart = highlightStartOffset
        this.highlightEnd = highlightEndOffset
        return text
    }

    override fun setupRawUIComponentPresentation(htmlText: String) {
        val startTag = htmlText.indexOf("<b>")
        val endTag = htmlText.indexOf("</b>")
        val plainText = StringUtil.stripHtml(htmlText, false)
        // Offsets are measured in the tag-stripped text, before entities are unescaped: "f(<b>int
        // a</b>)" gives start 2, end 7. Unless both tags occur, the earlier
        // highlight values stay.
        if (startTag >= 0 && endTag >= 0) {
            // text between the bold tags, without the opening tag itself
            val boldText = htmlText.substring(startTag + "<b>".length, endTag)
            // Start is the first position where the bold text occurs in the stripped text; end
            // adds its length.
            highlightStart = plainText.indexOf(boldText)
            highlightEnd = highlightStart + boldText.length
        }
        this.text = BackendElementInfoApi.unescapeXmlEntities(plainText)
    }

    /**
     * The flag lives in the update context, so every UI context built there for the same index
     * shares it.
     */
    override fun isUIComponentEnabled(): Boolean = updateContext.isUIComponentEnabled(index)

    override fun setUIComponentEnabled(enabled: Boolean) = updateContext.setUIComponentEnabled(index, enabled)

    /**
     * These three answers are fixed and do not depend on the update context.
     */
    override fun isSingleOverload(): Boolean = false

    override fun getDefaultParameterColor(): Color? = null

    override fun isSingleParameterInfo(): Boolean = false
}
