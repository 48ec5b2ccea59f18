// Stands in for the IDE platform: renders PSI elements in lists; the presentation it shows is also kept on the rendered component.
package com.intellij.ide.util

import com.intellij.navigation.TargetPresentation
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

abstract class PsiElementListCellRenderer<T : PsiElement> : JPanel(), ListCellRenderer<Any> {
  abstract fun computePresentation(element: T): TargetPresentation

  @Suppress("UNCHECKED_CAST")
  override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    val presentation = computePresentation(value as T)
    return JLabel(presentation.presentableText, presentation.icon, JLabel.LEADING).apply {
      putClientProperty(TARGET_PRESENTATION_KEY, presentation)
    }
  }

  companion object {
    @JvmField
    val TARGET_PRESENTATION_KEY: Key<TargetPresentation> = Key.create("TargetPresentation")
  }
}
