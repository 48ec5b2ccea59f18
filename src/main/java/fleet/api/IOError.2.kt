package fleet.api

import fleet.util.serialization.DataSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class IOError {
    companion object {
        private var serializers: Array<DataSerializer>? = null
    }

    /**
     * SerialName pins the serialized type tag, so renaming this class keeps the format.
     */
    @Serializable
    @SerialName("FileNotFound")
    data class FileNotFound(
        val message: String
    ) : IOError()

}
