// Stands in for the IDE platform: the "External Libraries" node of a project: one child per library of its modules. The
// stand-in's modules have no library dependencies, so it has no children.
package com.intellij.ide.projectView.impl.nodes

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class ExternalLibrariesNode(project: Project, val settings: ViewSettings) : AbstractTreeNode<Project>(project, project) {
  override val children: Collection<AbstractTreeNode<*>> get() = emptyList()

  override fun update(presentation: PresentationData) {
    presentation.presentableText = "External Libraries"
  }
}
