// Stands in for the IDE platform: a project tree node of a file or folder.
package com.intellij.ide.projectView.impl.nodes

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class BasePsiNode<T : Any>(project: Project?, value: T) : AbstractTreeNode<T>(project, value) {
  abstract val virtualFile: VirtualFile?
}
