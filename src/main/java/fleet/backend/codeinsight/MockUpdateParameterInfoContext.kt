/*
 * Acts as the update-phase parameter-info context, returning the editor, file and offset it was
 * built with. Owner, parameter list start and items to show are read from, or written to, the
 * MockCreateParameterInfoContext. It also holds the current parameter index, the highlighted
 * parameter and the set of disabled entries. UI contexts made by createUIContextMockForParameter
 * read that state through their index. Hint-related calls do nothing, and the custom context is
 * unsupported.
 */
package fleet.backend.codeinsight

import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Mocks [UpdateParameterInfoContext].
 */
internal class MockUpdateParameterInfoContext(
    private val editor: Editor,
    private val file: PsiFile,
    private val offset: Int,
    private val createContext: MockCreateParameterInfoContext
) : UpdateParameterInfoContext {

    override fun getEditor(): Editor = editor

    override fun getFile(): PsiFile = file

    override fun getOffset(): Int = offset

    override fun getProject(): Project = file.project

    override fun getParameterOwner(): PsiElement? = createContext.myParameterOwner

    /**
     * The owner is stored on the create context, so a value set here is what getParameterOwner
     * returns here and in every UI context.
     */
    override fun setParameterOwner(item: PsiElement?) { createContext.myParameterOwner = item }

    override fun removeHint() {
        // NOP
    }

    /**
     * Holds indices of disabled entries; an index that is absent counts as enabled, so every entry
     * starts enabled, and disabling the same index twice stores it once.
     */
    private var disabledUiElements: MutableSet<Int> = LinkedHashSet()

    private var highlightedParameter: Any? = null

    override fun setHighlightedParameter(parameter: Any?) { highlightedParameter = parameter }

    override fun getHighlightedParameter(): Any? = highlightedParameter

    /**
     * Returns the index last given to setCurrentParameter, or 0 before any call.
     */
    fun getCurrentParameterIndex(): Int = _currentParameterIndex

    private var _currentParameterIndex = 0

    /**
     * Each call builds a new UI context, but all of them share this context's enabled flags and
     * parameter index.
     */
    fun createUIContextMockForParameter(index: Int): MockParameterInfoUIContext =
        MockParameterInfoUIContext(index, this)

    override fun isUIComponentEnabled(index: Int): Boolean = index !in disabledUiElements

    override fun setUIComponentEnabled(index: Int, enabled: Boolean) {
        if (enabled) {
            // Enabling an index that was never disabled leaves the set unchanged.
            disabledUiElements.remove(index)
        } else {
            disabledUiElements.add(index)
        }
    }

    override fun setCurrentParameter(index: Int) { _currentParameterIndex = index }

    override fun getParameterListStart(): Int = createContext.parameterListStart

    /**
     * When the create context has no items, an empty array is returned instead of null.
     */
    override fun getObjectsToView(): Array<out Any> = createContext.itemsToShow ?: emptyArray()

    override fun setPreservedOnHintHidden(value: Boolean) {
        // not supported
    }

    override fun isPreservedOnHintHidden(): Boolean = false

    /**
     * Throws on every call.
     */
    override fun getCustomContext(): UserDataHolderEx = throw UnsupportedOperationException()

    override fun isInnermostContext(): Boolean = false

    override fun isSingleParameterInfo(): Boolean = false
}
