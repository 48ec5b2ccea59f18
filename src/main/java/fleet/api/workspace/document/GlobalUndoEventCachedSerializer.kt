/*
 * Supplies a SealedClassSerializer for the sealed UndoApi.GlobalUndoEvent hierarchy through a
 * function object typed as KSerializer<Any>.
 */
package fleet.api.workspace.document

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object GlobalUndoEventCachedSerializer : () -> KSerializer<Any> {
    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): KSerializer<Any> {
        // The two arrays pair each subclass with its serializer by index, so a new subclass must
        // be added to both at the same position.
        return SealedClassSerializer<UndoApi.GlobalUndoEvent>(
            serialName = "fleet.api.workspace.document.UndoApi.GlobalUndoEvent",
            baseClass = UndoApi.GlobalUndoEvent::class,
            subclasses = arrayOf(UndoApi.GlobalUndoEvent.Failed::class, UndoApi.GlobalUndoEvent.Problem::class, UndoApi.GlobalUndoEvent.Started::class),
            subclassSerializers = arrayOf(UndoApi.GlobalUndoEvent.Failed.serializer(), UndoApi.GlobalUndoEvent.Problem.serializer(), UndoApi.GlobalUndoEvent.Started.serializer())
        ) as KSerializer<Any>
    }
}
