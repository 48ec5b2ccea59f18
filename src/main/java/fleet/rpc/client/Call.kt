/*
 * Bundles an RPC call's route, service, signature and arguments.
 */
package fleet.rpc.client

import fleet.util.UID

data class Call(
  val route: UID,
  val service: String,
  val signature: RpcSignature,
  val arguments: List<Any?>,
) {
  fun display() = run {
    val method = signature.method
    // Shows parameter names only; argument values are left out.
    val parameters = signature.parameters.map { it.name }
    "route=$route, $service/$method(${parameters.joinToString(", ")})"
  }
}
