/*
 * A hand-cursor label that shows imageSelect while selected is true and imageNormal otherwise;
 * imageSelect defaults to imageNormal.
 */
package com.jetbrains.clones.toolwindow

import java.awt.Cursor
import javax.swing.Icon
import javax.swing.JLabel

internal class ImageButton(val imageNormal: Icon,
                  val imageSelect: Icon = imageNormal) : JLabel(imageNormal) {

  var selected: Boolean = false
    set(value) {
      field = value
      icon = if (value) imageSelect else imageNormal
    }

  init {
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
  }
}
