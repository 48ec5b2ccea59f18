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

    /**
     * Path and offset are joined as a string and compared lexicographically, so in one file offset
     * 100 sorts before offset 20.
     */
    private fun locationKey(textFragment: TextFragment) =
            textFragment.file.path + textFragment.range.startOffset

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // Takes the first duplicate in list order whose key is after main's, or wraps to the
        // smallest key. The !! requires duplicates to be non-empty.
        val fragment = textClone.duplicates.find {
            locationKey(it) > locationKey(textClone.main)
        } ?: textClone.duplicates.minByOrNull { locationKey(it) }!!

        val navigatable = PsiNavigationSupport.getInstance()
                .createNavigatable(project, fragment.file, fragment.range.startOffset)

        navigatable.navigate(true)
    }

}
