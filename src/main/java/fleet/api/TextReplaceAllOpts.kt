/*
 * Bundles a query, its replacement, three matching flags, a path and a mask into one
 * kotlinx-serializable value.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class TextReplaceAllOpts(
  val query: String,
  val replacement: String,
  val regex: Boolean,
  val words: Boolean,
  val caseSensitive: Boolean,
  val path: ProtocolPath,
  val mask: String,
)
