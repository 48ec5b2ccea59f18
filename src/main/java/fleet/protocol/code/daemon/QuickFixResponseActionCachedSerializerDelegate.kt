/*
 * Each call builds a polymorphic serializer for the sealed DaemonApi.QuickFixResponseAction
 * hierarchy. It pairs four action classes with their generated serializers, keeping the two arrays
 * in matching order.
 */
package fleet.protocol.code.daemon

import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

/**
 * Builds the polymorphic serializer for the sealed [DaemonApi.QuickFixResponseAction] hierarchy.
 */
@OptIn(InternalSerializationApi::class)
private object QuickFixResponseActionCachedSerializerDelegate : () -> KSerializer<Any> {
  override operator fun invoke(): KSerializer<Any> {
    @Suppress("UNCHECKED_CAST")
    val orCreateKotlinClass: KClass<Any> = DaemonApi.QuickFixResponseAction::class as KClass<Any>
    // These variants are declared directly in DaemonApi, not inside QuickFixResponseAction. A new
    // action type must be added here and, at the same position, in the serializers array below.
    val kcs: Array<KClass<out Any>> =
      arrayOf(DaemonApi.EditorHint::class,
        DaemonApi.NavigateAction::class,
        DaemonApi.RunSnippetSession::class,
              DaemonApi.SetCaretSelection::class)

    val serializers: Array<KSerializer<out Any>> =
      arrayOf(DaemonApi.EditorHint.serializer(),
        DaemonApi.NavigateAction.serializer(),
        DaemonApi.RunSnippetSession.serializer(),
        DaemonApi.SetCaretSelection.serializer())
    // The type argument Any is inferred from orCreateKotlinClass, which is cast to KClass<Any>.
    return SealedClassSerializer("fleet.protocol.code.daemon.DaemonApi.QuickFixResponseAction",
                                 orCreateKotlinClass,
                                 kcs,
                                 serializers)
  }
}
