// Stands in for the IDE platform: rename: the processor of an element (its references and the edits that rename it), the check
// that an element can be renamed, and the refactoring that renames an element with its usages.
package com.intellij.refactoring.rename

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.refactoring.BaseRefactoringProcessor
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.intellij.refactoring.util.MoveRenameUsageInfo
import com.intellij.usageView.UsageInfo

open class RenamePsiElementProcessor {
  open fun canProcessElement(element: PsiElement): Boolean = true

  open fun findReferences(element: PsiElement, searchScope: SearchScope, searchInCommentsAndStrings: Boolean): Collection<PsiReference> =
    ReferencesSearch.search(element, searchScope as? GlobalSearchScope ?: GlobalSearchScope.projectScope(element.project)).findAll()

  open fun createUsageInfo(element: PsiElement, ref: PsiReference, referenceElement: PsiElement): UsageInfo =
    MoveRenameUsageInfo(referenceElement, ref, ref.rangeInElement.startOffset, ref.rangeInElement.endOffset, element, false)

  /** Adds to [conflicts] what naming [element] [newName] would clash with. */
  open fun findExistingNameConflicts(element: PsiElement, newName: String, conflicts: MutableMap<PsiElement, MutableList<String>>) {}

  /** Renames [element] and the references of [usages]: each document is edited from its end, so earlier ranges stay. */
  open fun renameElement(element: PsiElement, newName: String, usages: Array<out UsageInfo>, listener: Any?) {
    val project = element.project
    val edits = usages.mapNotNull { usage -> usage.navigationRange?.let { usage.file to it } } +
                listOfNotNull((element as? PsiNameIdentifierOwner)?.nameIdentifier?.let { it.containingFile to it.textRange })
    for ((file, range) in edits.sortedByDescending { it.second.startOffset }) {
      val document = file?.let { PsiDocumentManager.getInstance(project).getDocument(it) } ?: continue
      document.replaceString(range.startOffset, range.endOffset, newName)
    }
  }

  companion object {
    private val EP_NAME = ExtensionPointName.create<RenamePsiElementProcessor>("com.intellij.renamePsiElementProcessor")
    private val DEFAULT = RenamePsiElementProcessor()

    @JvmStatic
    fun forElement(element: PsiElement): RenamePsiElementProcessor = EP_NAME.extensionList.firstOrNull { it.canProcessElement(element) } ?: DEFAULT
  }
}

object PsiElementRenameHandler {
  /** Whether a veto condition forbids renaming [element]; the stand-in languages have none. */
  @JvmStatic
  fun isVetoed(element: PsiElement): Boolean = false

  /** Fails with the reason when [element] cannot be renamed. */
  @JvmStatic
  fun canRename(project: Project, editor: Editor?, element: PsiElement?) {
    if (element !is PsiNamedElement || element.name == null) throw CommonRefactoringUtil.RefactoringErrorHintException("Cannot rename this element")
    if (element.containingFile?.virtualFile?.isWritable == false) throw CommonRefactoringUtil.RefactoringErrorHintException("The file is read-only")
  }
}

class RenameProcessor(project: Project, private val element: PsiElement, private val newName: String,
                      private val isSearchInComments: Boolean, private val isSearchTextOccurrences: Boolean) : BaseRefactoringProcessor(project) {
  private val processor = RenamePsiElementProcessor.forElement(element)

  override fun findUsages(): Array<UsageInfo> =
    processor.findReferences(element, GlobalSearchScope.projectScope(myProject), isSearchInComments)
      .map { processor.createUsageInfo(element, it, it.element) }.toTypedArray()

  override fun performRefactoring(usages: Array<UsageInfo>) = processor.renameElement(element, newName, usages, null)
}
