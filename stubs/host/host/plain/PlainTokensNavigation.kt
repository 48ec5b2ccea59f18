// Stands in for a language plugin of the host: the stand-in language's navigation and code insight beyond names: symbols to
// search, the type of a declaration (`val x: T`, `val x = T(...)`), supertypes (`class A : B, C`) and subtypes, the
// declaration's kind and name as its "type", the comment right above a declaration as its documentation, the parameters of
// `fun name(a, b)` at a call `name(`, the rename conflict of a name declared already in the file, and one entry for a
// declaration that the symbol search finds twice.
package host.plain

import com.intellij.codeInsight.navigation.actions.TypeDeclarationProvider
import com.intellij.lang.ASTNode
import com.intellij.lang.ExpressionTypeProvider
import com.intellij.lang.documentation.DocumentationProvider
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.searches.QueryExecutor
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import com.intellij.usageView.UsageViewShortNameLocation
import com.intellij.util.Processor
import fleet.backend.codeinsight.TypeHierarchyProvider
import fleet.backend.codeinsight.symbolDeclaration
import fleet.backend.codeinsight.symbols.AbstractEqualityProvider
import fleet.backend.codeinsight.symbols.BackendWorkspaceSymbol
import fleet.protocol.code.navigation.SymbolDefinition

/** The file's tokens in text order (blocks opened up), and those that are neither white space nor comments. */
internal object PlainTokensSyntax {
  fun leaves(file: PsiFile): List<ASTNode> {
    val result = mutableListOf<ASTNode>()
    fun visit(node: ASTNode) {
      val children = node.getChildren(null)
      if (children.isEmpty()) result.add(node) else children.forEach(::visit)
    }
    file.node.getChildren(null).forEach(::visit)
    return result
  }

  fun significant(file: PsiFile): List<ASTNode> =
    leaves(file).filter { it.elementType != PlainTokenTypes.WHITE_SPACE && it.elementType != PlainTokenTypes.COMMENT }

  /** The tokens after [identifier] in its file (white space and comments left out). */
  fun after(identifier: PsiElement): List<ASTNode> {
    val tokens = significant(identifier.containingFile)
    val index = tokens.indexOfFirst { it.startOffset == identifier.textRange.startOffset }
    return if (index < 0) emptyList() else tokens.subList(index + 1, tokens.size)
  }

  /** The keyword that declares [identifier]. */
  fun keyword(identifier: PlainIdentifier): String? {
    val tokens = significant(identifier.containingFile)
    val index = tokens.indexOfFirst { it.startOffset == identifier.textRange.startOffset }
    return tokens.getOrNull(index - 1)?.takeIf { it.elementType == PlainTokenTypes.KEYWORD }?.text
  }

  /** The declaration that [element] is or refers to. */
  fun declarationOf(element: PsiElement): PlainIdentifier? =
    (element as? PlainIdentifier)?.let { if (it.isDeclaration) it else it.reference?.resolve() as? PlainIdentifier }
}

class PlainTokensSymbolContributor : ChooseByNameContributor {
  override fun getNames(project: Project, includeNonProjectItems: Boolean): Array<String> =
    PlainTokensDeclarations.files(project).flatMap { PlainTokensDeclarations.declarations(it) }.map { it.name }.distinct().toList().toTypedArray()

  override fun getItemsByName(name: String, pattern: String, project: Project, includeNonProjectItems: Boolean): Array<NavigationItem> =
    PlainTokensDeclarations.files(project).flatMap { PlainTokensDeclarations.declarations(it) }.filter { it.name == name }.toList().toTypedArray()
}

/** The "type" of an identifier: how its declaration declares it, as in `val x` or `class A`. */
class PlainTokensExpressionTypeProvider : ExpressionTypeProvider<PlainIdentifier>() {
  override fun getInformationHint(element: PlainIdentifier): String =
    PlainTokensSyntax.declarationOf(element)?.let { "${PlainTokensSyntax.keyword(it)} ${it.name}" } ?: getErrorHint()

  override fun getErrorHint(): String = "No declaration found"

  override fun getExpressionsAt(elementAt: PsiElement): List<PlainIdentifier> = listOfNotNull(elementAt as? PlainIdentifier)
}

/** `val x: T` and `val x = T(...)` have the type `class T`. */
class PlainTokensTypeDeclarationProvider : TypeDeclarationProvider {
  override fun getSymbolTypeDeclarations(symbol: PsiElement): Array<PsiElement>? {
    val declaration = symbol as? PlainIdentifier ?: return null
    val next = PlainTokensSyntax.after(declaration)
    val typeName = when {
      next.getOrNull(0)?.text == ":" -> next.getOrNull(1)
      next.getOrNull(0)?.text == "=" && next.getOrNull(2)?.text == "(" -> next.getOrNull(1)
      else -> null
    }?.takeIf { it.elementType == PlainTokenTypes.IDENTIFIER } ?: return null
    val type = PlainTokensDeclarations.find(symbol.project, symbol.containingFile, typeName.text) ?: return null
    return if (PlainTokensSyntax.keyword(type) in setOf("class", "interface")) arrayOf(type) else null
  }
}

/** `class A : B, C` makes B and C the supertypes of A. */
class PlainTokensTypeHierarchyProvider : TypeHierarchyProvider {
  override fun findEnclosingDefinition(element: PsiElement): PsiElement? =
    PlainTokensSyntax.declarationOf(element)?.takeIf { PlainTokensSyntax.keyword(it) in setOf("class", "interface") }

  override fun getSuperSymbols(element: PsiElement): Sequence<SymbolDefinition>? =
    supertypes(element as PlainIdentifier).map { it.symbolDeclaration(UsageViewShortNameLocation.INSTANCE) }.asSequence()

  companion object {
    fun supertypes(type: PlainIdentifier): List<PlainIdentifier> {
      val next = PlainTokensSyntax.after(type)
      if (next.firstOrNull()?.text != ":") return emptyList()
      return next.drop(1).takeWhile { it.elementType == PlainTokenTypes.IDENTIFIER || it.text == "," }
        .filter { it.elementType == PlainTokenTypes.IDENTIFIER }
        .mapNotNull { PlainTokensDeclarations.find(type.project, type.containingFile, it.text) }
    }
  }
}

/** The classes that name a class among their supertypes. */
class PlainTokensSubtypesSearch : QueryExecutor<PsiElement, PsiElement> {
  override fun execute(queryParameters: PsiElement, consumer: Processor<in PsiElement>): Boolean {
    val type = PlainTokensSyntax.declarationOf(queryParameters) ?: return true
    return PlainTokensDeclarations.files(type.project).flatMap { PlainTokensDeclarations.declarations(it) }
      .filter { PlainTokensSyntax.keyword(it) == "class" && type in PlainTokensTypeHierarchyProvider.supertypes(it) }
      .all { consumer.process(it) }
  }
}

/** The comment right above a declaration's line. */
class PlainTokensDocumentationProvider : DocumentationProvider {
  override fun generateDoc(element: PsiElement, originalElement: PsiElement?): String? {
    val declaration = PlainTokensSyntax.declarationOf(element) ?: return null
    val leaves = PlainTokensSyntax.leaves(declaration.containingFile)
    val lineStart = leaves.indexOfFirst { it.startOffset == declaration.textRange.startOffset }.let { index ->
      (index downTo 0).firstOrNull { leaves[it].elementType == PlainTokenTypes.WHITE_SPACE && leaves[it].text.contains('\n') } ?: -1
    }
    val comment = leaves.getOrNull(lineStart - 1)?.takeIf { it.elementType == PlainTokenTypes.COMMENT } ?: return null
    return comment.text.removePrefix("//").removePrefix("/*").removeSuffix("*/").trim()
  }

  override fun getDocumentationElementForLink(psiManager: PsiManager, link: String, context: PsiElement): PsiElement? =
    PlainTokensDeclarations.find(psiManager.project, context.containingFile, link)
}

/** At a call `name(`, the parameters of `fun name(a, b)`; the current one is the one the caret's commas count up to. */
class PlainTokensParameterInfoHandler : ParameterInfoHandler<PlainIdentifier, String> {
  /** The called function's name before the open parenthesis that encloses [offset]. */
  private fun callAt(file: PsiFile, offset: Int): PlainIdentifier? {
    val tokens = PlainTokensSyntax.significant(file).filter { it.startOffset < offset }
    var depth = 0
    for (index in tokens.indices.reversed()) {
      when (tokens[index].text) {
        ")" -> depth++
        "(" -> if (depth == 0) return tokens.getOrNull(index - 1)?.psi as? PlainIdentifier else depth--
      }
    }
    return null
  }

  private fun parameters(call: PlainIdentifier): String? {
    val function = call.reference?.resolve() as? PlainIdentifier ?: return null
    if (PlainTokensSyntax.keyword(function) != "fun") return null
    val next = PlainTokensSyntax.after(function)
    if (next.firstOrNull()?.text != "(") return null
    return next.drop(1).takeWhile { it.text != ")" }.joinToString("") { if (it.text == ",") ", " else it.text }
  }

  override fun findElementForParameterInfo(context: CreateParameterInfoContext): PlainIdentifier? {
    val call = callAt(context.file, context.offset) ?: return null
    context.itemsToShow = arrayOf(parameters(call) ?: return null)
    return call
  }

  override fun showParameterInfo(element: PlainIdentifier, context: CreateParameterInfoContext) =
    context.showHint(element, element.textRange.endOffset, this)

  override fun findElementForUpdatingParameterInfo(context: UpdateParameterInfoContext): PlainIdentifier? =
    callAt(context.file, context.offset)?.takeIf { it == context.parameterOwner }

  override fun updateParameterInfo(parameterOwner: PlainIdentifier, context: UpdateParameterInfoContext) {
    val tokens = PlainTokensSyntax.after(parameterOwner).drop(1).filter { it.startOffset < context.offset }
    context.setCurrentParameter(tokens.count { it.text == "," })
  }

  override fun updateUI(p: String, context: ParameterInfoUIContext) {
    val parameters = p.split(", ")
    val current = context.currentParameterIndex
    val start = parameters.take(current).sumOf { it.length + 2 }
    val end = if (current < parameters.size) start + parameters[current].length else start
    context.setupUIComponentPresentation(p, start, end, false, false, false, null)
  }
}

/** A rename clashes with a name already declared in the file of the usage. */
class PlainTokensRenameProcessor : RenamePsiElementProcessor() {
  override fun canProcessElement(element: PsiElement): Boolean = element is PlainIdentifier

  override fun findExistingNameConflicts(element: PsiElement, newName: String, conflicts: MutableMap<PsiElement, MutableList<String>>) {
    PlainTokensDeclarations.declarations(element.containingFile).firstOrNull { it.name == newName }?.let {
      conflicts.getOrPut(it) { mutableListOf() }.add("'$newName' is already declared in ${element.containingFile.name}")
    }
  }
}

/** A declaration found twice (by several contributors) is listed once. */
class PlainTokensSymbolEqualityProvider : AbstractEqualityProvider() {
  override fun areEqual(newSymbol: BackendWorkspaceSymbol, oldSymbol: BackendWorkspaceSymbol): Boolean =
    newSymbol.symbol.language == PlainTokensLanguage && newSymbol.workspaceSymbol.location == oldSymbol.workspaceSymbol.location
}
