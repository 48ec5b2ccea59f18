/*
 * Hides certain intentions and quick fixes by comparing the class name of the action's real
 * implementation against a fixed set of fully qualified names. Callers pass each candidate action
 * to isActionVetoed. It unwraps the known wrapper types first, then does a single set lookup, and
 * the object keeps no other state.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.impl.config.IntentionActionWrapper
import com.intellij.codeInspection.ex.QuickFixWrapper

object BackendActionVetoer {

  // Fully qualified names of intention and quick-fix classes that are never offered
  private val vetoedActionClasses: Set<String> by lazy {
    // setOf keeps one copy of any repeated name, so repeats below do not change the result.
    // Kotlin's default synchronized lazy builds this set once, on the first isActionVetoed call.
    setOf(
      "com.siyeh.ipp.concatenation.CopyConcatenatedStringToClipboardIntention",
      "org.intellij.plugins.intelliLang.inject.InjectLanguageAction",
      "com.intellij.codeInsight.intention.EmptyIntentionAction",
      "com.intellij.codeInspection.ex.EditInspectionToolsSettingsAction",
      "com.intellij.codeInspection.ex.CustomEditInspectionToolsSettingsAction",
      "com.jetbrains.python.validation.Pep8ExternalAnnotator\$IgnoreErrorFix",
      "org.jetbrains.idea.maven.dom.intentions.AddMavenDependencyQuickFix",
      "com.intellij.jpa.highlighting.JpaDataSourceORMInspection\$EditUnitDataSourcesQuickFix",
      "com.siyeh.ig.abstraction.UnresolvedClassReferenceRepairInspection\$RepairUnresolvedReferenceFix",
      "com.intellij.jarFinder.JavaFindJarFix",
      "com.jetbrains.python.inspections.quickfix.PyRenameElementQuickFix",
      "com.jetbrains.python.inspections.quickfix.PyRenameUnresolvedRefQuickFix",
      "com.jetbrains.python.inspections.quickfix.PyRenameArgumentQuickFix",
      "org.jetbrains.kotlin.idea.quickfix.RenameIdentifierFix",
      "org.jetbrains.kotlin.idea.inspections.PackageNameInspectionLocal\$RenamePackageFix",
      "com.jetbrains.clones.languagescope.common.ShowDuplicatesLikeThisFix",
      "com.jetbrains.clones.languagescope.common.HideDuplicatesFix",

      "com.jetbrains.python.codeInsight.intentions.ImportToggleAliasIntention",

      "com.sixrr.inspectjs.dataflow.UnnecessaryLocalVariableJSInspection\$Fix",

      "org.jetbrains.kotlin.idea.quickfix.OptInFixesFactory\$UseOptInAnnotationFix",
      "org.jetbrains.kotlin.idea.quickfix.OptInFixesFactory\$UseOptInFileAnnotationFix",
      "org.jetbrains.kotlin.idea.quickfix.OptInFixesFactory\$HighPriorityUseOptInAnnotationFix",
      "org.jetbrains.kotlin.idea.quickfix.OptInFixesFactory\$HighPriorityPropagateOptInAnnotationFix",
      "org.jetbrains.kotlin.idea.quickfix.OptInFixesFactory\$HighPriorityPropagateOptInAnnotationFix",
      "org.jetbrains.kotlin.idea.quickfix.MakeModuleOptInFix",
      "org.jetbrains.kotlin.idea.quickfix.OptInFixesFactory\$LowPriorityMakeModuleOptInFix",

      "com.intellij.codeInsight.daemon.impl.quickfix.RenameWrongRefFix",

      "com.intellij.httpClient.microservices.actions.OpenInHttpClientIntention",
      "com.siyeh.ig.abstraction.UnresolvedClassReferenceRepairInspection\$RepairUnresolvedReferenceFix"
    )
  }

  /**
   * Returns true only for an exact match of the resolved class name. A subclass of a listed class
   * has its own name compared, so it is not matched.
   */
  fun isActionVetoed(action: IntentionAction): Boolean {
    // Wrappers are matched by the class they wrap, not by their own class
    val implementationClassName = when (action) {
      is IntentionActionWrapper -> action.implementationClassName
      is QuickFixWrapper -> action.fix::class.java.name
      else -> action::class.java.name
    }
    // Nested classes must be listed in Class.getName form with a dollar sign, as in
    // UnnecessaryLocalVariableJSInspection$Fix, because that is the string produced by java.name
    // above.
    return vetoedActionClasses.contains(implementationClassName)
  }
}
