/*
 * Models a project root's lifecycle as a closed set of serializable states, each encoded under its
 * SerialName tag, with a process-wide initialized flag kept in the companion.
 */
package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ProjectRootStatus {
    companion object {
        /**
         * Starts false and is shared by every caller of the companion methods.
         */
        private var initialized: Boolean = false

        @JvmStatic
        fun setInitialized(value: Boolean) {
            initialized = value
        }

        @JvmStatic
        fun isInitialized(): Boolean {
            return initialized
        }

        @JvmStatic
        fun isUninitialized(): Boolean {
            return !isInitialized()
        }
    }
    @Serializable
    @SerialName("Ignored")
    object Ignored : ProjectRootStatus()

    /**
     * Failed and Configuring carry a text payload, so data class equality compares it; the other
     * states are singleton objects.
     */
    @Serializable
    @SerialName("Failed")
    data class Failed(val reason: String) : ProjectRootStatus()

    @Serializable
    @SerialName("Opening")
    object Opening : ProjectRootStatus()

    @Serializable
    @SerialName("Configuring")
    data class Configuring(val description: String) : ProjectRootStatus()

    @Serializable
    @SerialName("Ready")
    object Ready : ProjectRootStatus()
}
