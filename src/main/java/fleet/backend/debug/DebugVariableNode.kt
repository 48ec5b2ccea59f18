/*
 * Turns the debugger's value-node callbacks into one protocol variable. Each setPresentation
 * overload passes its icon, type, separator, value text and child flag to saveVariable. That
 * method completes the shared deferred with a DebugVariable that has a fresh random id and the
 * index given at construction. A null value, or one that still contains the collecting-data
 * placeholder, is not published, so the deferred stays open for a later presentation.
 */
package fleet.backend.debug

import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.impl.ui.XDebuggerUIConstants
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueTextRendererImpl
import fleet.backend.readAction
import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariablePresentation
import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import javax.swing.Icon

internal class DebugVariableNode(
  private val defaultSeparator: String,
  private val name: String,
  private val idx: Int,
  private val deferredVariable: CompletableDeferred<DebugVariable>,
) : XValueNode {
  /**
   * Full-value evaluators are ignored, so only the presentation text reaches the protocol.
   */
  override fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator) {}

  override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
    saveVariable(icon, type, defaultSeparator, value, hasChildren)
  }

  override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
    val sb = StringBuilder()
    // Renders the value through the text renderer into the builder, which flattens the
    // presentation to plain text.
    presentation.renderValue(XValueTextRendererImpl(StringBuilderTextContainer(sb)))

    saveVariable(icon, presentation.type, defaultSeparator, sb.toString(), hasChildren)
  }

  override fun setPresentation(icon: Icon?, type: String?, separator: String, value: String?, hasChildren: Boolean) {
    saveVariable(icon, type, separator, value, hasChildren)
  }

  private fun saveVariable(icon: Icon?, type: String?, separator: String, value : String?, hasChildren: Boolean) {
    // Missing values and placeholders that are still being collected are not published
    val protocolIcon = if (value == null || value.contains(XDebuggerUIConstants.getCollectingDataMessage())) {
      return
    }
    else {
      // The icon is converted under a read action; a null icon gives a null protocol icon.
      readAction {
        icon?.let { ProtocolIconSupplier(it)() }
      }
    }
    val debugVariablePresentation = DebugVariablePresentation(name, value, type, protocolIcon, separator, hasChildren)
    // Completing a deferred that is already complete returns false, so after the first published
    // presentation any later ones are dropped.
    deferredVariable.complete(DebugVariable(DebugVariableId(UID.random()), idx, action = null, presentation = debugVariablePresentation))
  }
}
