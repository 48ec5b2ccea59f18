/*
 * Serializable record of a file-system entry: name, directory flag, and optional attributes and
 * content blob.
 */
package fleet.api

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.Serializable

/**
 * Only name is required; other fields default to false or null.
 */
@Serializable
data class FileInfo(
  val name : String,
  val isDirectory : Boolean = false,
  val attributes: FileAttributes? = null,
  @Serializable(BlobSerializer::class)
  val contentSha1: Blob? = null,
)
