package fleet.rpc.client

open class RpcClientException(message: String?, cause: Throwable?) : RuntimeException(message, cause)

/** The connection to the provider went away before the call finished. */
class RpcClientDisconnectedException(message: String?, cause: Throwable?) : RpcClientException(message, cause) {
  constructor() : this("RPC client disconnected", null)
}

class RpcTimeoutException(message: String) : RpcClientException(message, null)
