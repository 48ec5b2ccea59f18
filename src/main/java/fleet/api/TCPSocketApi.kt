package fleet.api

import fleet.rpc.FleetApi
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * TCP sockets opened on a file-system host.
 */
interface TCPSocketApi : FleetApi {
  /**
   * Connects to [port] on the host's loopback and returns once connected (throws if it can't).
   * Bytes received from [input] are written to the socket, whose output is shut down when [input] closes;
   * bytes read from the socket are sent to [output], which is closed at the end of the stream.
   */
  suspend fun openSocket(port: Int, input: ReceiveChannel<Blob>, output: SendChannel<Blob>)
}
