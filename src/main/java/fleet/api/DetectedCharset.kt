/*
 * Serializable sealed result of charset detection, tagged by SerialName: binary content, an
 * unknown charset carrying a fallback name, or a named charset.
 */
package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class DetectedCharset {
    @Serializable
    @SerialName("Binary")
    object Binary : DetectedCharset()
    @Serializable
    @SerialName("Unknown")
    data class Unknown(val fallbackCharset: String) : DetectedCharset()
    @Serializable
    @SerialName("Charset")
    data class Charset(val name: String) : DetectedCharset()
    companion object {
        /**
         * The default is the named variant built from UTF-8's canonical name.
         */
        val DEFAULT: Charset = Charset(Charsets.UTF_8.name())

        var stringTable: Array<String>? = null
    }
}
