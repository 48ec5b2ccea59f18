/*
 * Holds a backend library's name, nullable icon, and its plain and hidden file roots as
 * serializable data.
 */
package fleet.api

import fleet.api.codeinsight.ProtocolIcon
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization needs a serializer for each property type, including ProtocolIcon and
 * FileAddress.
 */
@Serializable
data class BackendLibrary(
  val name: String,
  val icon: ProtocolIcon?,
  val roots: List<FileAddress>,
  val hiddenRoots: List<FileAddress>,
)
