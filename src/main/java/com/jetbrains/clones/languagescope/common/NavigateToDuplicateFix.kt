package com.jetbrains.clones.languagescope.common

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ide.util.PsiNavigationSupport
import com.intellij.openapi.project.Project
import com.jetbrains.clones.configuration.DuplicatesBundle
import com.jetbrains.clones.structures.TextClone
import com.jetbrains.clones.structures.TextFragment

internal class NavigateToDuplicateFix(private val textClone: TextClone) : LocalQuickFix {

    override fun getFamilyName(): String {
        return DuplicatesBundle.getMessage("duplicate.inspection.fix.navigate.family")
    }

    override fun startInWriteAction(): Boolean = false

    /** Orders fragments by path, then by offset in the file. */
    private val locationOrder = compareBy<TextFragment>({ it.file.path }, { it.range.startOffset })

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // Takes the first duplicate in list order whose location is after main's, or wraps to the
        // first location. The !! requires duplicates to be non-empty.
        val fragment = textClone.duplicates.find {
            locationOrder.compare(it, textClone.main) > 0
        } ?: textClone.duplicates.minWithOrNull(locationOrder)!!

        val navigatable = PsiNavigationSupport.getInstance()
                .createNavigatable(project, fragment.file, fragment.range.startOffset)

        navigatable.navigate(true)
    }

}
