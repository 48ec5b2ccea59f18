package fleet.api

import fleet.rpc.FleetApi
import kotlinx.coroutines.channels.SendChannel

/**
 * File search returns one paged result per call, while text search sends each match into the
 * caller's channel instead of returning them, so callers read text matches from that channel.
 */
interface FindApi : FleetApi {

  /**
   * Find files in [root] matching [pathQuery].
   *
   * @param offset specifies the offset of the paging
   * @param limit specifies the limit of the paging
   */
  suspend fun findFile(root: ProtocolPath, pathQuery: List<String>, offset: Int, limit: Int): FindFileResult

  /**
   * Full text search in [path] of [root] with mask [mask] by [query].
   * Matches are sent to [results].
   *
   * @param words set to `true` to search by whole words only
   * @param regex set to `true` to interpret [query] as [Regex]
   * @param caseSensitive set to `true` to perform case sensitive search
   */
  suspend fun findText(
    root: ProtocolPath,
    query: String,
    limit: Int,
    regex: Boolean = false,
    words: Boolean = false,
    caseSensitive: Boolean = false,
    path: String = "",
    mask: String = "*",
    results: SendChannel<TextMatch>,
  )
}
