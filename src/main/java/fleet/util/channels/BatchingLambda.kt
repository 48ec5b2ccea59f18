package fleet.util.channels

import kotlin.jvm.internal.Ref

internal class BatchingLambda(val sink: kotlinx.coroutines.channels.SendChannel<kotlin.Any?>, val acc: Ref.ObjectRef<java.util.ArrayList<kotlin.Any?>>) {
  public suspend operator fun invoke(evt: kotlinx.coroutines.channels.ChannelResult<kotlin.Any?>): kotlin.Boolean {
    return if (evt.isClosed) {
      // Source is closed: flush the pending batch, close the sink and stop.
      sink.send(acc.element)
      sink.close(evt.exceptionOrNull())
      false
    }
    else {
      // getOrThrow throws if a failed result is not marked closed.
      acc.element.add(evt.getOrThrow())
      true
    }
  }
}
