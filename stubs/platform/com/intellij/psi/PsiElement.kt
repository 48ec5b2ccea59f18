// Stands in for the IDE platform: PSI: an element of a file's program structure, over a node of its syntax tree.
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.FileASTNode
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

interface PsiElement : UserDataHolder {
  val node: ASTNode
  val parent: PsiElement?
  val textRange: TextRange get() = node.textRange
  val textOffset: Int get() = node.startOffset
  val text: String get() = node.text
  val containingFile: PsiFile
  val project: Project get() = containingFile.project
  val language: Language get() = node.elementType.language
  val children: Array<PsiElement> get() = node.getChildren(null).map { it.psi }.toTypedArray()
  val reference: PsiReference? get() = null
  val navigationElement: PsiElement get() = this
  val references: Array<PsiReference> get() = reference?.let { arrayOf(it) } ?: emptyArray()
  fun getIcon(flags: Int): Icon? = null
}

interface PsiFile : PsiElement {
  override val node: FileASTNode
  val virtualFile: VirtualFile
  val name: String get() = virtualFile.name

  /** The leaf element at the offset, or null outside the text. */
  fun findElementAt(offset: Int): PsiElement?

  val textLength: Int get() = text.length
  val originalFile: PsiFile get() = this
  val viewProvider: FileViewProvider get() = FileViewProvider(this)
}
