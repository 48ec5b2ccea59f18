/*
 * Models file-scan events as a sealed, serializable set of four variants, each holding a scan
 * timestamp and a protocol path. Variants differ only by type, which kotlinx.serialization writes
 * as the class discriminator taken from each @SerialName.
 */
package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed class Update {
    public abstract val timestamp: ScanTimestamp
    public abstract val path: ProtocolPath

    @Serializable
    @SerialName("Deleted")
    public data class Deleted(
        override val timestamp: ScanTimestamp,
        override val path: ProtocolPath,
    ) : Update()

    @Serializable
    @SerialName("Changed")
    public data class Changed(
        override val timestamp: ScanTimestamp,
        override val path: ProtocolPath,
    ) : Update()

    @Serializable
    @SerialName("New")
    public data class New(
        override val timestamp: ScanTimestamp,
        override val path: ProtocolPath,
    ) : Update()

    @Serializable
    @SerialName("ScanFinished")
    public data class ScanFinished(
        override val timestamp: ScanTimestamp,
        override val path: ProtocolPath,
    ) : Update()

    /**
     * The empty companion gives Update.Companion a target for extension functions.
     */
    public companion object {}
}
