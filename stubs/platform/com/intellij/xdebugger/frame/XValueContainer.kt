// Stands in for the IDE platform: the debugger's tree of values: containers, frames, values and the nodes that show them.
package com.intellij.xdebugger.frame

import com.intellij.ui.ColoredTextContainer
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import javax.swing.Icon

abstract class XValueContainer {
  /** Hands the children to [node]; a container without children adds an empty last list. */
  open fun computeChildren(node: XCompositeNode) {
    node.addChildren(XValueChildrenList.EMPTY, true)
  }
}

abstract class XStackFrame : XValueContainer() {
  open val sourcePosition: XSourcePosition? get() = null

  open val evaluator: XDebuggerEvaluator? get() = null

  open fun customizePresentation(component: ColoredTextContainer) {
    sourcePosition?.let { component.append("${it.file.name}:${it.line + 1}") }
  }
}

abstract class XValue : XValueContainer() {
  abstract fun computePresentation(node: XValueNode, place: XValuePlace)
}

abstract class XNamedValue(val name: String) : XValue()

enum class XValuePlace { TREE, TOOLTIP }

interface XValueCallback {
  fun errorOccurred(errorMessage: String)
}

interface XCompositeNode {
  val isObsolete: Boolean get() = false

  fun addChildren(children: XValueChildrenList, last: Boolean)

  /** More children remain than were added; the node may show a "more" link. */
  fun tooManyChildren(remaining: Int)

  /** As [tooManyChildren], with what adds the next children to this node. */
  fun tooManyChildren(remaining: Int, addNextChildren: Runnable) = tooManyChildren(remaining)

  fun setAlreadySorted(alreadySorted: Boolean) {}

  fun setErrorMessage(errorMessage: String)
}

interface XValueNode {
  fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean)

  fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean)

  fun setPresentation(icon: Icon?, type: String?, separator: String, value: String?, hasChildren: Boolean)

  fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator)
}

/** Computes a value's full text where its presentation is cut short. */
abstract class XFullValueEvaluator(val linkText: String = "View") {
  abstract fun startEvaluation(callback: XFullValueEvaluationCallback)

  interface XFullValueEvaluationCallback : XValueCallback {
    fun evaluated(fullValue: String)
  }
}

class XValueChildrenList(initialCapacity: Int = 0) {
  private val names = ArrayList<String>(initialCapacity)
  private val values = ArrayList<XValue>(initialCapacity)

  fun add(name: String, value: XValue) {
    names.add(name)
    values.add(value)
  }

  fun add(value: XNamedValue) = add(value.name, value)

  fun size(): Int = names.size

  fun getName(i: Int): String = names[i]

  fun getValue(i: Int): XValue = values[i]

  companion object {
    @JvmField
    val EMPTY = XValueChildrenList()
  }
}
