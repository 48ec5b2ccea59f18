/*
 * Represents how a process ended as a serializable sealed hierarchy whose SerialName values tag
 * each case when encoded.
 */
package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ExitStatus {

    @Serializable
    @SerialName("ExitCode")

    data class ExitCode(val code: Int) : ExitStatus()

    @Serializable
    @SerialName("Signal")

    data class Signal(val signal: String) : ExitStatus()

    /**
     * Singleton case with no payload.
     */
    @Serializable
    @SerialName("Other")
    object Other : ExitStatus()
}
