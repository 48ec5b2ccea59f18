/*
 * Bundles a remote method's name with its reflected parameters and return type.
 */
package fleet.rpc.client

import kotlin.reflect.KParameter
import kotlin.reflect.KType

/**
 * As a data class, two signatures are equal when all three fields are equal.
 */
data class RpcSignature(
  val method: String,
  val parameters: List<KParameter>,
  val returnType: KType,
)
