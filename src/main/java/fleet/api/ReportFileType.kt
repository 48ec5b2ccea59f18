/*
 * Represents a report file type as one of two serializable variants, one holding an extension and
 * one a file name.
 */
package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ReportFileType {
    /**
     * The SerialName values set the encoded type tags, so renaming these classes leaves stored
     * data readable.
     */
    @Serializable
    @SerialName("ByExtension")
    data class ByExtension(val extension: String) : ReportFileType()

    @Serializable
    @SerialName("ByName")
    data class ByName(val fileName: String) : ReportFileType()
}
