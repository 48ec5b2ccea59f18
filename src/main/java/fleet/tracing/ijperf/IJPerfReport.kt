/*
 * Serializable shapes of a timing report: a header of strings, summary stats, a total and two
 * lists of timed records per thread id. The snake_case property names are written unchanged as the
 * JSON keys.
 */
package fleet.tracing.ijperf

import kotlinx.serialization.Serializable

@Serializable
data class IJPerfRecord(val description: String, val start_ms: Long, val duration_ms: Long, val tid: String)

@Serializable
data class IJPerfReport(
  val version: String,
  val date: String,
  val context: String,
  val product: String,
  val vm_info: String,
  val agent: String,
  val platform: String,
  val stats: Stats,
  val spans: List<IJPerfRecord>,
  val tot_ms: Long,
  val records: List<IJPerfRecord>,
) {
  @Serializable
  data class Stats(val nRecords: Int, val sMax: Stat, val sTot: Stat)

  @Serializable
  data class Stat(val count: Int, val start_ms: Long, val duration_ms: Long)
}
