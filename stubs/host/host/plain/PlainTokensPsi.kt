// Stands in for a language plugin of the host: the stand-in language's names. An identifier right after `class`,
// `interface`, `fun`, `val` or `var` declares its name; any other identifier refers to the declaration of that name in the
// project (in its own file first, then in the project's other files).
package host.plain

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.navigation.ItemPresentation
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import javax.swing.Icon

class PlainIdentifier(node: ASTNode) : ASTWrapperPsiElement(node), PsiNameIdentifierOwner, NavigatablePsiElement {
  /** Whether the identifier follows a declaring keyword (white space and comments aside). */
  val isDeclaration: Boolean
    get() = generateSequence(previousLeaf(node)) { previousLeaf(it) }
      .firstOrNull { it.elementType != PlainTokenTypes.WHITE_SPACE && it.elementType != PlainTokenTypes.COMMENT }
      ?.let { it.elementType == PlainTokenTypes.KEYWORD && it.text in DECLARING_KEYWORDS } == true

  override val name: String get() = node.text

  override val nameIdentifier: PsiElement? get() = if (isDeclaration) this else null

  override val reference: PsiReference?
    get() = if (isDeclaration) null else object : PsiReference {
      override val element: PsiElement get() = this@PlainIdentifier
      override val rangeInElement: TextRange get() = TextRange(0, node.text.length)
      override val canonicalText: String get() = name
      override fun resolve(): PsiElement? = PlainTokensDeclarations.find(project, containingFile, name)
    }

  override val presentation: ItemPresentation
    get() = object : ItemPresentation {
      override val presentableText: String get() = name
      override val locationString: String get() = "(${containingFile.name})"
      override fun getIcon(unused: Boolean): Icon? = null
    }

  override fun toString() = "PlainIdentifier($name)"

  companion object {
    val DECLARING_KEYWORDS = setOf("class", "interface", "fun", "val", "var")

    private fun previousLeaf(node: ASTNode): ASTNode? {
      var current = node
      while (true) {
        val parent = current.treeParent ?: return null
        val siblings = parent.getChildren(null)
        val index = siblings.indexOf(current)
        if (index > 0) {
          var leaf = siblings[index - 1]
          while (leaf.firstChildNode != null) leaf = leaf.getChildren(null).last()
          return leaf
        }
        current = parent
      }
    }
  }
}

object PlainTokensDeclarations {
  /** The declarations of a file of the stand-in language, in text order. */
  fun declarations(file: PsiFile): List<PlainIdentifier> {
    val found = mutableListOf<PlainIdentifier>()
    fun visit(element: PsiElement) {
      if (element is PlainIdentifier && element.isDeclaration) found.add(element)
      element.children.forEach(::visit)
    }
    file.children.forEach(::visit)
    return found
  }

  /** The stand-in language's files of the project, [first] (when given) before the others. */
  fun files(project: Project, first: PsiFile? = null): Sequence<PsiFile> {
    val others = GlobalSearchScope.projectScope(project).files()
      .filter { (it.fileType as? LanguageFileType)?.language == PlainTokensLanguage && it != first?.virtualFile }
      .mapNotNull { PsiManager.getInstance(project).findFile(it) }
    return if (first == null) others else sequenceOf(first) + others
  }

  fun find(project: Project, from: PsiFile, name: String): PlainIdentifier? =
    files(project, from).firstNotNullOfOrNull { file -> declarations(file).firstOrNull { it.name == name } }
}
