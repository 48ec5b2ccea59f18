// Stands in for the IDE platform: the PSI file of a virtual file, parsed from its text by its language's parser definition.
package com.intellij.psi.impl

import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.FileElement

class PsiFileImpl(override val project: Project, override val virtualFile: VirtualFile, text: CharSequence, definition: ParserDefinition) :
  UserDataHolderBase(), PsiFile {
  override val node: FileElement

  init {
    val builder = PsiBuilder(text, definition.createLexer(project), definition.whitespaceTokens, definition.commentTokens)
    definition.createParser(project).parse(builder)
    node = builder.buildTree(definition.fileNodeType)
    node.setPsi(this)
    node.psiFactory = { definition.createElement(it) }
  }

  /**
   * A PSI file's parent is null in this stub, unlike the platform, where it is the file's
   * containing directory.
   */
  override val parent: PsiElement? get() = null
  override val containingFile: PsiFile get() = this

  override fun findElementAt(offset: Int): PsiElement? = node.findLeafElementAt(offset)?.psi

  override fun toString() = "PsiFile:${virtualFile.name}"
}
