// Stands in for the IDE platform: the platform's Swing list.
package com.intellij.ui.components

import java.util.Vector
import javax.swing.JList

open class JBList<E> : JList<E> {
  constructor() : super()

  constructor(items: Collection<E>) : super(Vector(items))
}
