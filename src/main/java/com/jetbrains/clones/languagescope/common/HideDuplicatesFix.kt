/*
 * A quick fix that raises the duplicate inspection's minimum fragment size for one duplicate scope
 * to one more than this clone's weight. It makes the change as an undoable step. applyFix gets the
 * weight from DuplicateAnalyzer and passes the new size to replaceMinSize. replaceMinSize edits
 * the current profile's tool settings for the file through storeAndSetMinSize, which returns the
 * previous size. The old and new sizes are then captured in an undo action that replays
 * replaceMinSize with one value or the other.
 */
package com.jetbrains.clones.languagescope.common

import com.intellij.codeInsight.intention.LowPriorityAction
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.command.undo.BasicUndoableAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiManager
import com.jetbrains.clones.DuplicateInspection
import com.jetbrains.clones.configuration.DuplicatesBundle
import com.jetbrains.clones.core.DuplicateAnalyzer
import com.jetbrains.clones.languagescope.DuplicateScope
import com.jetbrains.clones.structures.TextClone

internal class HideDuplicatesFix(val duplicateScope: DuplicateScope,
                                 val textClone: TextClone)
    : LocalQuickFix, LowPriorityAction {

    override fun getFamilyName(): String {
        return DuplicatesBundle.getMessage("duplicate.inspection.fix.hide.family")
    }

    override fun startInWriteAction(): Boolean = false

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val vFile = descriptor.psiElement.containingFile.virtualFile

        val analyzer = DuplicateAnalyzer(duplicateScope)
        // The new minimum is the clone's weight plus one, so a main fragment of weight 40 gives a
        // minSize of 41.
        val newMinSize = analyzer.getFragmentWeight(descriptor.psiElement.containingFile,
                textClone.main.range) + 1

        // This is null when the file has no PSI or the scope has no configuration, and then no
        // undo step is registered.
        val oldMinSize = replaceMinSize(project, vFile, newMinSize)
        if (oldMinSize != null) {
            val undoManager = UndoManager.getInstance(project)
            // The action is bound to vFile, so it joins that file's undo history; undo writes back
            // the saved size and redo reapplies the new one.
            undoManager.undoableActionPerformed(object : BasicUndoableAction(vFile) {

                override fun undo() {
                    replaceMinSize(project, vFile, oldMinSize)
                }

                override fun redo() {
                    replaceMinSize(project, vFile, newMinSize)
                }
            })
        }
    }

    private fun replaceMinSize(project: Project, file: VirtualFile, newMinSize: Int): Int? {
        // With no PSI file the settings are left untouched and null signals that nothing changed.
        val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
        var oldMinSize: Int? = null

        // The key's name selects which inspection tool's settings in the profile are modified.
        val key = Key.create<DuplicateInspection>("DuplicatedCode")
        val currentProfile = InspectionProjectProfileManager.getInstance(project).currentProfile
        // The lambda assigns the captured oldMinSize, which is read after modifyToolSettings
        // returns.
        currentProfile.modifyToolSettings(key, psiFile) { inspection ->
            oldMinSize = storeAndSetMinSize(inspection, newMinSize)
        }

        return oldMinSize
    }

    private fun storeAndSetMinSize(inspection: DuplicateInspection, newMinSize: Int): Int? {
        val duplicateInspectionConfiguration = inspection.state.findConfiguration(duplicateScope)

        // A missing configuration for this scope skips both the read and the write, yielding null.
        val oldSize = duplicateInspectionConfiguration?.minSize
        duplicateInspectionConfiguration?.minSize = newMinSize

        return oldSize
    }

}
