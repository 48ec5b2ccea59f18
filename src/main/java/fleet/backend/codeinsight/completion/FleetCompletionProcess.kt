/*
 * Implements CompletionProcessEx over a fixed editor, host offsets and offset map. Getters return
 * the constructor values, while parameters are stored later through setParameters. Lookup calls
 * throw UnsupportedOperationException, and the restart, prefix, advertisement and disposal hooks
 * do nothing.
 */
package fleet.backend.codeinsight.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProcessEx
import com.intellij.codeInsight.completion.OffsetMap
import com.intellij.codeInsight.completion.OffsetsInFile
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.patterns.ElementPattern
import java.util.function.Supplier
import javax.swing.Icon

class FleetCompletionProcess(
  private val myEditor: Editor,
  private val myHostOffsets: OffsetsInFile,
  private val myOffsetMap: OffsetMap,
  private val isAutopopup: Boolean,
) : CompletionProcessEx {
  /**
   * Stays null until setParameters is called, so getParameters returns null before then.
   */
  private var myParameters: CompletionParameters? = null

  override fun isAutopopupCompletion(): Boolean = isAutopopup

  /**
   * Throws NullPointerException when the editor has no project.
   */
  override fun getProject(): Project = myEditor.project!!

  override fun getEditor(): Editor = myEditor

  /**
   * Read from the caret model on each call, so it follows the editor's current caret.
   */
  override fun getCaret(): Caret = myEditor.caretModel.currentCaret

  override fun getOffsetMap(): OffsetMap = myOffsetMap

  override fun getHostOffsets(): OffsetsInFile = myHostOffsets

  override fun getLookup(): Lookup = throw UnsupportedOperationException()

  /**
   * The supplier is not invoked, so nothing is registered for disposal.
   */
  override fun registerChildDisposable(child: Supplier<out Disposable>) {
  }

  override fun itemSelected(item: LookupElement, completionChar: Char) = throw UnsupportedOperationException()

  override fun addWatchedPrefix(startOffset: Int, restartCondition: ElementPattern<String>?) {
  }

  override fun addAdvertisement(message: String, icon: Icon?) {
  }

  override fun getParameters(): CompletionParameters? = myParameters

  override fun setParameters(parameters: CompletionParameters) {
    myParameters = parameters
  }

  override fun scheduleRestart() {
  }

  override fun prefixUpdated() {
  }
}
