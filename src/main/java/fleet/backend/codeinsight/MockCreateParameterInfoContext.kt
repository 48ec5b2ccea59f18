/*
 * Records what a ParameterInfoHandler asks a parameter-info context to show, without showing
 * anything. Editor, file and offset are fixed at construction. Items, highlighted element, owner
 * and list start stay null or -1 until the handler calls the setters or showHint.
 */
package fleet.backend.codeinsight

import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

internal class MockCreateParameterInfoContext(
    private val myEditor: Editor,
    private val myFile: PsiFile,
    private val myOffset: Int
) : CreateParameterInfoContext {

    /**
     * Public so callers can read the element passed to showHint; remains null if showHint is never
     * called.
     */
    var myParameterOwner: PsiElement? = null
    private var myItems: Array<out Any>? = null
    private var myHighlightedElement: PsiElement? = null
    private var myParameterListStart = -1

    override fun getItemsToShow(): Array<out Any>? {
        return myItems
    }

    override fun getProject(): Project {
        return myFile.project
    }

    override fun getFile(): PsiFile {
        return myFile
    }

    override fun getOffset(): Int {
        return myOffset
    }

    override fun getEditor(): Editor {
        return myEditor
    }

    override fun setItemsToShow(items: Array<out Any>) {
        myItems = items
    }

    /**
     * Only element and offset are kept; the handler argument is ignored.
     */
    override fun showHint(element: PsiElement, offset: Int, handler: ParameterInfoHandler<*, *>?) {
        myParameterOwner = element
        myParameterListStart = offset
    }

    override fun getParameterListStart(): Int {
        return myParameterListStart
    }

    override fun getHighlightedElement(): PsiElement? {
        return myHighlightedElement
    }

    override fun setHighlightedElement(element: PsiElement?) {
        myHighlightedElement = element
    }
}
