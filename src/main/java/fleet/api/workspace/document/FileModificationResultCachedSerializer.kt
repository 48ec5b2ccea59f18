/*
 * Builds the polymorphic serializer for the sealed UndoApi.FileModificationResult hierarchy with
 * kotlinx.serialization's SealedClassSerializer and hands it out through a function object typed
 * as KSerializer<Any>. The file-wide suppression lets this code use the library's internal
 * ObjectSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fleet.api.workspace.document

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object FileModificationResultCachedSerializer : () -> KSerializer<Any> {
    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): KSerializer<Any> {
        // Subclasses and their serializers are paired by position, so both arrays must keep one
        // order; EmptyModificationResult is an object, so it gets an ObjectSerializer under its
        // own serial name.
        return SealedClassSerializer<UndoApi.FileModificationResult>(
            serialName = "fleet.api.workspace.document.UndoApi.FileModificationResult",
            baseClass = UndoApi.FileModificationResult::class,
            subclasses = arrayOf(UndoApi.FileModificationResult.DocumentModificationResult::class, UndoApi.FileModificationResult.DocumentMoveResult::class, UndoApi.FileModificationResult.EmptyModificationResult::class, UndoApi.FileModificationResult.FileChange::class),
            subclassSerializers = arrayOf(UndoApi.FileModificationResult.DocumentModificationResult.serializer(), UndoApi.FileModificationResult.DocumentMoveResult.serializer(), ObjectSerializer("fleet.api.workspace.document.UndoApi.FileModificationResult.EmptyModificationResult", UndoApi.FileModificationResult.EmptyModificationResult), UndoApi.FileModificationResult.FileChange.serializer())
        ) as KSerializer<Any>
    }
}
