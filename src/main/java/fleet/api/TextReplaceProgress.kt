/*
 * Serializable events a text replacement reports: either a progress count or an error message tied
 * to a path.
 */
package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class TextReplaceProgress {
    @Serializable
    @SerialName("Progressed")
    class Progressed(val count: Long) : TextReplaceProgress()

    @Serializable
    @SerialName("Erred")
    data class Erred(val path: ProtocolPath, val error: String) : TextReplaceProgress()

}
