// Stands in for the IDE platform: a point relative to a component, or on the screen.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class RelativePoint(val component: Component?, val point: Point) {
  constructor(screenPoint: Point) : this(null, screenPoint)
}
