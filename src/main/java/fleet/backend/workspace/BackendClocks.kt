/*
 * Keeps RPC calls ordered against the backend's vector clock, kept in a BackendClocks instance.
 * The interceptor attaches the current compressed clock to each outgoing call request unless the
 * coroutine context carries WithoutCausalityContextElement. For each call result that carries a
 * clock, it suspends until clocksChan reports a clock that satisfies it, throwing after a timeout.
 * reset replaces the shared state with a snapshot, and advance bumps one client's counter.
 * validateAssumptions separately checks expected last edit ids against the workspace.
 */
package fleet.backend.workspace

import fleet.rpc.client.RpcInterceptor
import fleet.rpc.core.RpcMessage
import fleet.rpc.server.RpcExecutorMiddleware
import fleet.util.CompressedVectorClock
import fleet.util.UID
import fleet.util.VectorClock
import fleet.util.WithoutCausalityContextElement
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

fun interceptRequestsToBackend(clocks: BackendClocks): RpcExecutorMiddleware {
  return RequestsToBackendMiddleware(clocks)
}

/**
 * clocksChan is a StateFlow and replays its current value, so an already satisfied clock returns
 * at once; null values from before the first snapshot are skipped.
 */
suspend fun CompressedVectorClock.await(clocks: BackendClocks, timeout_millis: Long = 60000) {
  val expectedClocks = this
  var lastObservedClock: VectorClock? = null
  val clockIsObserved = withTimeoutOrNull(timeout_millis) {
    // Waits for the first backend clock that has caught up with the expected one.
    clocks.clocksChan.filterNotNull().first { vectorClock: VectorClock ->
      lastObservedClock = vectorClock
      vectorClock `super` expectedClocks
    }
  }
  // first only returns a non-null clock, so null here means the timeout expired.
  if (clockIsObserved == null) {
    throw IllegalStateException("Timed out waiting for clock $expectedClocks, last observed clock: $lastObservedClock")
  }
}

fun backendClockSyncInterceptor(clocks: BackendClocks): RpcInterceptor {
  return object : RpcInterceptor {
    val serializer = CompressedVectorClock.serializer().nullable

    override suspend fun interceptCallRequest(request: RpcMessage.CallRequest): RpcMessage.CallRequest {
      if (coroutineContext[WithoutCausalityContextElement] != null) {
        return request
      }
      // A null clock from before any snapshot is encoded as JSON null by the nullable serializer.
      return request.copy(
        meta = request.meta + ("CompressedVectorClock" to Json.encodeToJsonElement(serializer, clocks.currentVectorClock()))
      )
    }

    override suspend fun interceptCallResult(displayName: String, result: RpcMessage.CallResult) {
      // Results with no clock key, or a JSON null clock, need no waiting.
      val encodedClock = result.meta["CompressedVectorClock"] ?: return
      val compressedClock = Json.decodeFromJsonElement(serializer, encodedClock) ?: return
      compressedClock.await(clocks)
    }
  }
}

/**
 * Emits a Conflict when the document is unregistered (actual id null) or its last edit id differs;
 * matching entries are dropped, and an empty map gives an empty list.
 */
fun validateAssumptions(ws: fleet.backend.workspace.BackendWorkspace, assumedLastEditIds: Map<UID, UID>): List<Conflict> = assumedLastEditIds.mapNotNull { (documentId, expectedEditId) ->
  if (!ws.isDocumentRegistered(documentId)) {
    return@mapNotNull Conflict(expectedEditId, null, documentId)
  }
  val actualEditId = ws.lastDocumentEditId(documentId)
  if (actualEditId != expectedEditId) {
    Conflict(expectedEditId, actualEditId, documentId)
  }
  else null
}

/**
 * The backend's vector clock: for each workspace client, how many of its transactions the backend has applied. It is
 * set from a snapshot and advanced by each applied transaction; [clocksChan] holds the latest value (null before the
 * first snapshot).
 */
class BackendClocks {
  val clocksChan = MutableStateFlow<VectorClock?>(null)

  fun currentVectorClock(): CompressedVectorClock? = clocksChan.value?.let { CompressedVectorClock(it.clock) }

  internal fun reset(clock: Map<UID, Long>) {
    clocksChan.value = VectorClock(clock)
  }

  internal fun advance(clientId: UID) {
    val clock = clocksChan.value?.clock.orEmpty()
    // A missing client counts as 0, so advancing B on {A:3} gives {A:3, B:1}.
    clocksChan.value = VectorClock(clock + (clientId to (clock[clientId] ?: 0L) + 1))
  }
}
