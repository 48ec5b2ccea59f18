// Stands in for the IDE platform: the PSI file and language of what an editor shows.
package com.intellij.psi.util

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

object PsiUtilBase {
  @JvmStatic
  fun getPsiFileInEditor(editor: Editor, project: Project): PsiFile? = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)

  /** The language at the caret; the stand-in languages have no injections, so it is the file's. */
  @JvmStatic
  fun getLanguageInEditor(editor: Editor, project: Project): Language? = getPsiFileInEditor(editor, project)?.language
}
