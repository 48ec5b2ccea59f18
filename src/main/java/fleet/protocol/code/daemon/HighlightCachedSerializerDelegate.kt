/*
 * Each call creates a serializer for the sealed DaemonApi.Highlight hierarchy. It registers the
 * three variants CodeVisionInfo, Markup and SemanticHighlight, so that any of them can be encoded
 * and decoded through the base type.
 */
package fleet.protocol.code.daemon

import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

/**
 * Builds the polymorphic serializer for the sealed [DaemonApi.Highlight] hierarchy.
 */
@OptIn(InternalSerializationApi::class)
private object HighlightCachedSerializerDelegate : () -> KSerializer<Any> {
  override operator fun invoke(): KSerializer<Any> {
    @Suppress("UNCHECKED_CAST")
    val orCreateKotlinClass = DaemonApi.Highlight::class as KClass<Any>
    val kcs = arrayOf<KClass<out Any>>(DaemonApi.Highlight.CodeVisionInfo::class, DaemonApi.Highlight.Markup::class, DaemonApi.Highlight.SemanticHighlight::class)
    val serializers = arrayOf<KSerializer<out Any>>(DaemonApi.Highlight.CodeVisionInfo.serializer(), DaemonApi.Highlight.Markup.serializer(), DaemonApi.Highlight.SemanticHighlight.serializer())
    // This serial name identifies the base type. The variants are told apart by the names of their
    // own serializers.
    return SealedClassSerializer<Any>("fleet.protocol.code.daemon.DaemonApi.Highlight", orCreateKotlinClass, kcs, serializers)
  }
}
