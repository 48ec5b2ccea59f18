// Stands in for the IDE platform: the contents (tabs) of a tool window; removing a content disposes what it holds.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String?) {
  var disposer: Disposable? = null
}

class ContentFactory {
  /**
   * isLockable is ignored in this stub; the platform passes it on to the content, which it uses to
   * let the content be pinned.
   */
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content = Content(component, displayName)

  companion object {
    private val instance = ContentFactory()

    @JvmStatic
    fun getInstance(): ContentFactory = instance
  }
}

class ContentManager {
  private val contentList = ArrayList<Content>()

  var selectedContent: Content? = null
    private set

  val contents: Array<Content> get() = contentList.toTypedArray()

  fun addContent(content: Content) {
    contentList.add(content)
    if (selectedContent == null) selectedContent = content
  }

  fun setSelectedContent(content: Content) {
    selectedContent = content
  }

  fun removeContent(content: Content, dispose: Boolean): Boolean {
    if (!contentList.remove(content)) return false
    if (selectedContent == content) selectedContent = contentList.firstOrNull()
    if (dispose) content.disposer?.let { Disposer.dispose(it) }
    return true
  }

  fun removeAllContents(dispose: Boolean) = contents.forEach { removeContent(it, dispose) }
}
