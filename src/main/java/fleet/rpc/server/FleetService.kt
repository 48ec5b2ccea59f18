package fleet.rpc.server

import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.Serialization
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.util.UID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Which side of the server a connection is: a client that calls, or a provider that serves a route. */
enum class EndpointKind { Client, Provider }

/** Routes the messages of server connections to each other. */
interface RequestDispatcher {
  suspend fun handleConnection(
    route: UID,
    endpoint: EndpointKind,
    presentableName: String?,
    send: SendChannel<TransportMessage>,
    receive: ReceiveChannel<TransportMessage>,
  )
}

/** Told when a connection of a [ServerRequestDispatcher] starts and ends. */
fun interface ConnectionListener {
  fun connectionChanged(route: UID, endpoint: EndpointKind, presentableName: String?, connected: Boolean)
}

/** The provider side: serves the services of a locator under a route. */
object FleetService {
  /**
   * Connects through [clientTransportFactory] and serves [serviceRegistry] under [route] until the connection ends.
   * Each call runs on [taskTracker], inside [clientLongLiveInterceptor] and then [requestHandler].
   */
  suspend fun service(
    route: UID,
    clientTransportFactory: FleetTransportFactory,
    clientSerializerFactory: () -> Serialization,
    serviceRegistry: RpcServiceLocator,
    clientLongLiveInterceptor: RpcExecutorMiddleware = RpcExecutorMiddleware,
    taskTracker: CoroutineDispatcher = Dispatchers.Default,
    requestHandler: RpcExecutorMiddleware = RpcExecutorMiddleware,
  ) {
    val middleware = object : RpcExecutorMiddleware {
      override suspend fun execute(request: fleet.rpc.core.RpcMessage.CallRequest, next: suspend (fleet.rpc.core.RpcMessage.CallRequest) -> fleet.rpc.core.RpcMessage) =
        clientLongLiveInterceptor.execute(request) { r -> requestHandler.execute(r, next) }
    }
    clientTransportFactory.connect { transport -> serve(transport, route, clientSerializerFactory, serviceRegistry, middleware, taskTracker) }
  }

  private suspend fun serve(
    transport: Transport<TransportMessage>,
    route: UID,
    serialization: () -> Serialization,
    services: RpcServiceLocator,
    middleware: RpcExecutorMiddleware,
    taskTracker: CoroutineDispatcher,
  ) = coroutineScope {
    val replies = Channel<TransportMessage>(Channel.UNLIMITED)
    launch {
      for (message in replies) transport.outgoing.send(message)
    }
    val executor = RpcExecutor(this, route, services, serialization, middleware, taskTracker) { replies.trySend(it) }
    for (message in transport.incoming) executor.receive(message)
    coroutineContext.cancelChildren()
  }
}
