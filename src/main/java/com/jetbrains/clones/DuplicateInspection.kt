/*
 * Runs the duplicate search on one file and turns each clone it finds into a weak warning.
 * checkFile finds the scope for the file's language and goes on only when that language is indexed
 * and its inspection configuration is enabled. It asks the analyzer for clones of at least the
 * configured minimum size and narrows each clone's duplicates through restrict. It then builds one
 * problem per clone that still has duplicates. The shared state holds the per-language
 * configurations and the global settings: the settings hooks read and write it, and the options
 * panel edits it.
 */
package com.jetbrains.clones

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.psi.PsiFile
import com.jetbrains.clones.configuration.DuplicateInspectionState
import com.jetbrains.clones.configuration.DuplicatesBundle
import com.jetbrains.clones.configuration.createDuplicateOptionsPanel
import com.jetbrains.clones.core.DuplicateAnalyzer
import com.jetbrains.clones.languagescope.DuplicateScopeExtension
import com.jetbrains.clones.languagescope.common.HideDuplicatesFix
import com.jetbrains.clones.languagescope.common.NavigateToDuplicateFix
import com.jetbrains.clones.languagescope.common.ShowDuplicatesLikeThisFix
import com.jetbrains.clones.structures.TextClone
import org.jdom.Element
import javax.swing.JComponent

/**
 * Reports each fragment of a file that repeats elsewhere in the project, for languages whose scope is indexed and enabled,
 * with fixes to show the duplicates, go to the next one, or hide duplicates this small.
 */
class DuplicateInspection : LocalInspectionTool() {
  /**
   * The one settings object that the options panel, the read and write hooks, checkFile and
   * restrict all use.
   */
  val state = DuplicateInspectionState()

  override fun getShortName(): String = "DuplicatedCode"

  override fun getDisplayName(): String = DuplicatesBundle.getMessage("duplicate.inspection.display.name")

  override fun readSettings(node: Element) = state.read(node)

  override fun writeSettings(node: Element) = state.write(node)

  override fun createOptionsPanel(): JComponent = createDuplicateOptionsPanel(state)

  override fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? {
    // A null result means no problems. It is returned for a language without a scope, a language
    // whose index is off, and a language whose inspection configuration is missing or off.
    val scope = DuplicateScopeExtension.forLanguage(file.language) ?: return null
    if (!scope.indexConfiguration.isEnabled) return null
    val configuration = state.findConfiguration(scope)?.takeIf { it.isEnabled } ?: return null
    // The count in the message is taken after restrict. For example, under SAME_MODULE a clone
    // with 3 duplicates, one of them in another module, is reported with 2.
    return DuplicateAnalyzer(scope).searchDuplicates(file, configuration.minSize)
      .mapNotNull { restrict(file, it) }
      .map { clone ->
        manager.createProblemDescriptor(file, clone.main.range,
                                        DuplicatesBundle.getMessage("duplicate.inspection.message", clone.duplicates.size),
                                        ProblemHighlightType.WEAK_WARNING, isOnTheFly,
                                        ShowDuplicatesLikeThisFix(clone), NavigateToDuplicateFix(clone), HideDuplicatesFix(scope, clone))
      }.toTypedArray()
  }

  /** The clone with the duplicates that the restricted scope lets count, or null when none is left. */
  private fun restrict(file: PsiFile, clone: TextClone): TextClone? {
    val restriction = state.globalSettings.restrictedDuplicateScope
    // The main fragment's file is the reference point for the restriction, and each duplicate is
    // tested against it separately.
    val duplicates = clone.duplicates.filter { restriction.accepts(file.project, clone.main.file, it.file) }
    // A clone whose duplicates all fall outside the scope is dropped; it is not reported with an
    // empty list.
    return if (duplicates.isEmpty()) null else clone.copy(duplicates = duplicates)
  }
}
