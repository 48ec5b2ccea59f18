/*
 * Holds serializable totals of file size, file count and per-type file counts.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * kotlinx serializes each filesByType pair as an object with first and second fields.
 */
@Serializable
data class ProjectReport(
    val totalFileSize: Long,
    val filesCount: Int,
    val filesByType: List<Pair<ReportFileType, Int>>,
)
