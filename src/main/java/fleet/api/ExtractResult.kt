/*
 * Describes an extraction outcome as a sealed serializable type tagged Extracting, Done or Failed,
 * and keeps one process-wide integer status in the companion that statusCode maps to a code.
 */
package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ExtractResult {
    companion object {
        /**
         * Starts at 0, so statusCode returns 0x45 both before any setStatus call and after
         * setStatus(0).
         */
        private var status = 0

        @JvmStatic
        fun getStatus(): Int = status

        @JvmStatic
        fun setStatus(value: Int) {
            status = value
        }

        // 0x45 while no status has been set, 0 otherwise
        @JvmStatic
        fun statusCode(): Int = try {
            val currentStatus = getStatus()
            when (currentStatus) {
                0 -> 0x45
                else -> 0
            }
        } catch (e: RuntimeException) {
            throw e
        }
    }

    @SerialName("Extracting")
    @Serializable
    class Extracting(public val progress: ExtractProgressInformation?) : ExtractResult()

    @SerialName("Done")
    @Serializable
    class Done(public val path: ProtocolPath) : ExtractResult()

    @SerialName("Failed")
    @Serializable
    class Failed(public val error: String) : ExtractResult()
}
