// Stands in for the IDE platform: a visitor that walks a lighter AST depth first; visitNode descends into the children.
package com.intellij.psi.impl.source.tree

import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode

abstract class RecursiveLighterASTNodeWalkingVisitor(protected val ast: LighterAST) {
  protected open fun visitNode(element: LighterASTNode) {
    ast.getChildren(element).forEach { visitNode(it) }
  }
}
