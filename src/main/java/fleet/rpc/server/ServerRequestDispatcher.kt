package fleet.rpc.server

import fleet.rpc.core.RpcMessage
import fleet.rpc.core.TransportMessage
import fleet.util.UID
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

class ServerRequestDispatcher(val connectionListener: ConnectionListener?) : RequestDispatcher {
  /**
   * Kept in a StateFlow so handleConnection sees ban and unban changes as they happen.
   */
  private val bannedEndpoints = MutableStateFlow(emptySet<UID>())

  companion object {
    internal val log: KLogger = KLoggers.logger(ServerRequestDispatcher::class)
  }

  val connections: ConcurrentHashMap<UID, SendChannel<TransportMessage>> = ConcurrentHashMap()

  fun ban(route: UID) {
    bannedEndpoints.update { endpoints ->
      endpoints + route
    }
  }

  fun unban(route: UID) {
    bannedEndpoints.update { banned ->
      banned - route
    }
  }

  fun banned(): Flow<Set<UID>> =
    bannedEndpoints.asStateFlow()

  override suspend fun handleConnection(
    route: UID,
    endpoint: EndpointKind,
    presentableName: String?,
    send: SendChannel<TransportMessage>,
    receive: ReceiveChannel<TransportMessage>,
  ) {
    // A fresh id on every call, so repeated connections on the same route can be told apart.
    val socketId = UID.random()
    log.info { "handleConnection endpoint: $endpoint, route: $route, socket id: $socketId" }
    coroutineScope {
      // suspend until the route is not banned
      bannedEndpoints.first { route !in it }
      val connection = launch {
        connectionJob(receive, send, route, endpoint, socketId, presentableName)
      }

      // Completes as soon as the route is banned after the connection started. A ban that existed
      // before the connection was already waited out above.
      val bannedWatcher = async {
        banned().first { route in it }
      }

      //wait for either connection to be forcefully canceled or to error out
      //or banned() flow to trigger a ban event
      select {
        // Whichever side finishes first cancels the other, so coroutineScope can return instead of
        // waiting for the remaining child.
        connection.onJoin {
          bannedWatcher.cancel()
        }
        bannedWatcher.onJoin {
          connection.cancel()
        }
      }
    }
  }

  /**
   * Forwards what [route] sends to the connection of each message's destination; a message to a route that is not
   * connected is answered with that route's disposal. When the connection ends, every other one hears of it,
   * unless a newer connection took over the route.
   */
  private suspend fun connectionJob(
    receive: ReceiveChannel<TransportMessage>,
    send: SendChannel<TransportMessage>,
    route: UID,
    endpoint: EndpointKind,
    socketId: UID,
    presentableName: String?,
  ) {
    connections[route] = send
    connectionListener?.connectionChanged(route, endpoint, presentableName, true)
    try {
      for (message in receive) {
        val delivered = connections[message.destination]?.let { destination -> catching { destination.send(message) }.isSuccess } ?: false
        if (!delivered && message.message !is RpcMessage.ClientDisposed) {
          send.send(TransportMessage(message.destination, route, RpcMessage.ClientDisposed(message.destination)))
        }
      }
    }
    finally {
      log.info { "Connection closed: route $route, socket id $socketId" }
      connectionListener?.connectionChanged(route, endpoint, presentableName, false)
      // A newer connection of the same route keeps its calls.
      if (connections.remove(route, send)) {
        withContext(NonCancellable) {
          broadcastSafely(TransportMessage(route, route, RpcMessage.ClientDisposed(route)))
        }
      }
    }
  }

  /**
   * Each send is wrapped in catching, so a failure on one channel does not stop delivery to the
   * others.
   */
  internal suspend fun broadcastSafely(message: TransportMessage) {
    connections.values.forEach { channel ->
      catching {
        channel.send(message)
      }
    }
  }
}
