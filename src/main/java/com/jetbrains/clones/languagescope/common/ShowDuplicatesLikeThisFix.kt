/*
 * A quick fix that opens the duplicates tool window for one clone report, named by the main
 * fragment's first and last lines. It records the document's modification stamp when the fix is
 * built. It acts only if that stamp is unchanged, so edits made since the inspection ran turn the
 * fix into a no-op.
 */
package com.jetbrains.clones.languagescope.common

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.util.IntentionName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.jetbrains.clones.configuration.DuplicatesBundle
import com.jetbrains.clones.structures.TextClone
import com.jetbrains.clones.toolwindow.DuplicateViewManager

internal class ShowDuplicatesLikeThisFix(private val report: TextClone) : LocalQuickFix {

    // modification stamp of the document at the time the fix was created
    private val version = FileDocumentManager.getInstance().getDocument(report.main.file)?.modificationStamp

    private val fixName: @IntentionName String
    /**
     * The name is built once at construction from the main fragment's line range.
     */
    init {
        val lines = report.main.lines
        fixName = DuplicatesBundle.getMessage("duplicate.inspection.fix.name", lines.first, lines.last)
    }

    /**
     * If no document is found both now and at creation, null equals null and the report still
     * counts as up to date.
     */
    private fun isUpToDate(): Boolean {
        return FileDocumentManager.getInstance().getDocument(report.main.file)?.modificationStamp == version
    }

    override fun getName(): String = fixName
    override fun getFamilyName(): String = DuplicatesBundle.getMessage("duplicate.inspection.fix.family")

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // A stale report is dropped silently rather than showing outdated ranges.
        if (isUpToDate()) {
            DuplicateViewManager.getInstance(project).showClonesData(report)
        }
    }

    override fun startInWriteAction(): Boolean = false
}
