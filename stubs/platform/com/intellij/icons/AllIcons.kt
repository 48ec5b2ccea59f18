// Stands in for the IDE platform: the platform's icons that the plugin shows, drawn as plain shapes.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Polygon
import javax.swing.Icon

object AllIcons {
  /** A 16 by 16 arrow pointing left or right over a bar. */
  private class ArrowIcon(private val left: Boolean, private val color: Color) : Icon {
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = color
      val xs = if (left) intArrayOf(x + 2, x + 8, x + 8) else intArrayOf(x + 14, x + 8, x + 8)
      g.fillPolygon(Polygon(xs, intArrayOf(y + 8, y + 3, y + 13), 3))
      g.fillRect(if (left) x + 8 else x + 3, y + 6, 5, 4)
    }
  }

  object Duplicates {
    @JvmField
    val SendToTheLeft: Icon = ArrowIcon(true, Color(0x389FD6))

    @JvmField
    val SendToTheLeftGrayed: Icon = ArrowIcon(true, Color.GRAY)

    @JvmField
    val SendToTheRight: Icon = ArrowIcon(false, Color(0x389FD6))

    @JvmField
    val SendToTheRightGrayed: Icon = ArrowIcon(false, Color.GRAY)
  }
}
