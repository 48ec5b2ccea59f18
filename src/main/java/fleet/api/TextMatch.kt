/*
 * Serializable record of one matched line, with its path, line number, byte offset and start and
 * end.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class TextMatch(
  val path: ProtocolPath,
  val lineContent: String,
  val lineNumber: Long,
  val absoluteOffsetInBytes: Long,
  val start: Int,
  val end: Int,
)
