// Stands in for the IDE platform: a running completion: its editor, caret and offsets, the parameters it was started with,
// and its lookup; and the offsets of a completion in its file.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiFile
import java.util.function.Supplier
import javax.swing.Icon

interface CompletionProcess {
  fun isAutopopupCompletion(): Boolean
}

interface CompletionProcessEx : CompletionProcess {
  fun getProject(): Project
  fun getEditor(): Editor
  fun getCaret(): Caret
  fun getOffsetMap(): OffsetMap
  fun getHostOffsets(): OffsetsInFile
  fun getLookup(): Lookup
  fun registerChildDisposable(child: Supplier<out Disposable>)
  fun itemSelected(item: LookupElement, completionChar: Char)
  fun addWatchedPrefix(startOffset: Int, restartCondition: ElementPattern<String>?)
  fun addAdvertisement(message: String, icon: Icon?)
  fun getParameters(): CompletionParameters?
  fun setParameters(parameters: CompletionParameters)
  fun scheduleRestart()
  fun prefixUpdated()
}

class OffsetsInFile(val file: PsiFile, val offsets: OffsetMap)
