// Stands in for the IDE platform: a node of a project tree, holding a value and computing its children and presentation.
package com.intellij.ide.util.treeView

import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project

abstract class AbstractTreeNode<T : Any>(val project: Project?, val value: T) {
  val presentation: PresentationData = PresentationData()

  open val name: String? get() = presentation.presentableText

  abstract val children: Collection<AbstractTreeNode<*>>

  protected abstract fun update(presentation: PresentationData)

  fun update() = update(presentation)
}
