/*
 * Marks the main passes finished and then sends DaemonStatus.UPDATE to the broadcast channel,
 * reporting the outcome through the given promise.
 */
package fleet.backend.codeinsight

import fleet.protocol.code.daemon.DaemonStatus

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.trySendBlocking

import org.jetbrains.concurrency.AsyncPromise

class PublishStatusTask(private val promise: AsyncPromise<Any?>, private val mainPassesFinished: AtomicBoolean, private val pub: BroadcastChannel<DaemonStatus>) : Runnable {
  override fun run() {
    val result: ChannelResult<Unit>
    try {
      mainPassesFinished.set(true)
      // Blocks until the channel accepts the element. A closed channel yields a failed
      // ChannelResult, which becomes the promise result rather than an error.
      result = pub.trySendBlocking(DaemonStatus.UPDATE)
    } catch (e: Throwable) {
      promise.setError(e)
      return
    }
    promise.setResult(result)
  }
}
