/*
 * Wraps a transport factory so that starting a server or opening a client connection suspends
 * until a shared StateFlow holds Connect, then hands the call to the wrapped transport.
 */
package fleet.rpc.core

import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

private val logger = KLoggers.logger<Transport>()

fun DebugConnectionState.toggle(): DebugConnectionState = when (this) {
  DebugConnectionState.Connect -> DebugConnectionState.Disconnect
  DebugConnectionState.Disconnect -> DebugConnectionState.Connect
}

/**
 * Wraps this factory so that servers and connections are only started while [control] is [DebugConnectionState.Connect].
 */
fun FleetTransportFactory.debugDisconnect(control: StateFlow<DebugConnectionState>): FleetTransportFactory =
  object : FleetTransportFactory {
    override fun transport(): Transport {
      // Each transport() call creates one inner transport, and the wrapper delegates info and both
      // operations to it.
      val innerTransport = this@debugDisconnect.transport()

      return object : Transport {
        override val info: TransportInfo
          get() = innerTransport.info

        override suspend fun startServer(config: ServerConfig, connectionReceiver: ConnectionReceiver): Server {
          // first returns at once if the flow already holds Connect; otherwise it suspends until
          // it does. The state is checked only before starting.
          control.first { it == DebugConnectionState.Connect }
          logger.debug { "Starting server ${config.id}" }
          return innerTransport.startServer(config, connectionReceiver)
        }

        override suspend fun connect(config: ClientConfig, receiver: MessageReceiver): MessageSender {
          // This uses the same gate as startServer.
          control.first { it == DebugConnectionState.Connect }
          logger.debug { "Connecting ${config.serverId}" }
          return innerTransport.connect(config, receiver)
        }
      }
    }
  }
