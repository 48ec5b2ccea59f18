package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Sealed errors surfaced by the I/O API, serialized polymorphically under each variant's serial name.
@Serializable
sealed class IOError {
    /**
     * The serial name fixes the wire discriminator, so renaming this class keeps compatibility.
     */
    @Serializable
    @SerialName("PermissionDenied")
    data class PermissionDenied(val message: String) : IOError() {
        companion object
    }
}
