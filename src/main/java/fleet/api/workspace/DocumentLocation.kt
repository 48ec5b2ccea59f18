/*
 * Serializable document location: file address, imaginary flag, optional string metadata.
 */
package fleet.api.workspace

import fleet.api.FileAddress
import kotlinx.serialization.Serializable

/**
 * When decoding input that lacks them, imaginary becomes false and meta becomes null.
 */
@Serializable
data class DocumentLocation(

  val fileAddress: FileAddress,
  val imaginary: Boolean = false,
  val meta: Map<String, String>? = null,

  )
