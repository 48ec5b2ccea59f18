/*
 * On each call, builds a new serializer for the sealed FsEvent type covering its Changed, Removed
 * and Rescan subclasses, cast to KSerializer<Any>.
 */
package fleet.api

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object FsEventCachedSerializerDelegate : () -> KSerializer<Any> {
    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): KSerializer<Any> {
        // The class array and the serializer array are matched by position, so any new subclass
        // must be added at the same index in both.
        return SealedClassSerializer(
            "fleet.api.FsEvent",
            FsEvent::class,
            arrayOf(FsEvent.Changed::class, FsEvent.Removed::class, FsEvent.Rescan::class),
            arrayOf<KSerializer<out FsEvent>>(FsEvent.Changed.serializer(), FsEvent.Removed.serializer(), FsEvent.Rescan.serializer())
        ) as KSerializer<Any>
    }
}
