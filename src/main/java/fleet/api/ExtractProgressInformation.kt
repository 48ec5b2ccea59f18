/*
 * Carries two Long counts, extracted and total, as a kotlinx-serializable value.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class ExtractProgressInformation(val extracted: Long, val total: Long)
