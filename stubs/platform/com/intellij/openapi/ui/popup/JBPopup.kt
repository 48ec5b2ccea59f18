// Stands in for the IDE platform: a popup window; a headless application shows none, so showing one is where it is answered.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.ui.awt.RelativePoint
import java.awt.Component

interface JBPopup : Disposable {
  fun show(point: RelativePoint)

  fun showInBestPositionFor(editor: Editor)

  fun showUnderneathOf(component: Component)

  fun showInFocusCenter()

  fun cancel()

  fun isVisible(): Boolean

  fun addListener(listener: JBPopupListener)
}
