package fleet.backend.debug

import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import fleet.api.SourcePosition
import fleet.backend.fs.fileAddress
import fleet.protocol.debug.DebugStackFrame
import fleet.protocol.debug.DebugStackFrameId
import fleet.protocol.debug.DebugStackFramePresentation
import fleet.protocol.debug.DebugVariable
import kotlinx.coroutines.CompletableDeferred

/** The variable that the value's presentation gives, under [name] at position [idx] of its list. */
suspend fun XValue.toDebugVariable(idx: Int, name: String): DebugVariable {
  val deferred = CompletableDeferred<DebugVariable>()
  computePresentation(DebugVariableNode(XValuePresentation.DEFAULT_SEPARATOR, name, idx, deferred), XValuePlace.TREE)
  return deferred.await()
}

/** The frame as the protocol shows it: its source position (where the file has an address) and its text. */
fun XStackFrame.toDebugStackFrame(id: DebugStackFrameId): DebugStackFrame {
  val position = sourcePosition?.let { position -> position.file.fileAddress()?.let { SourcePosition(it, position.offset.toLong()) } }
  val title = StringBuilder().also { customizePresentation(StringBuilderTextContainer(it)) }.toString()
  return DebugStackFrame(id, position, DebugStackFramePresentation(title, null, null, null))
}

/**
 * Collects the children that a container hands to its node. A batch completes with the last
 * children, or when the container has too many: then [more] adds the next batch through [next].
 */
internal class ChildrenNode : XCompositeNode {
  class Batch(val children: List<Pair<String, XValue>>, val more: Runnable?)

  private val children = mutableListOf<Pair<String, XValue>>()

  @Volatile
  var batch = CompletableDeferred<Batch>()
    private set

  /** Starts the next batch with [more] (from the previous batch); its children follow the loaded ones. */
  fun next(more: Runnable): CompletableDeferred<Batch> {
    synchronized(children) { children.clear() }
    return CompletableDeferred<Batch>().also {
      batch = it
      more.run()
    }
  }

  override fun addChildren(children: XValueChildrenList, last: Boolean) {
    synchronized(this.children) {
      for (i in 0 until children.size()) this.children.add(children.getName(i) to children.getValue(i))
      if (last) batch.complete(Batch(this.children.toList(), null))
    }
  }

  override fun tooManyChildren(remaining: Int) {
    synchronized(children) { batch.complete(Batch(children.toList(), null)) }
  }

  override fun tooManyChildren(remaining: Int, addNextChildren: Runnable) {
    synchronized(children) { batch.complete(Batch(children.toList(), addNextChildren)) }
  }

  override fun setErrorMessage(errorMessage: String) {
    batch.completeExceptionally(IllegalStateException(errorMessage))
  }
}
