/*
 * Each call builds a new polymorphic serializer for the sealed DaemonApi.DialogSetting hierarchy.
 * It registers four variants, Checkbox, MainChoice, SideChoice and TextField, each paired with its
 * own generated serializer.
 */
package fleet.protocol.code.daemon

import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

/**
 * Builds the polymorphic serializer for the sealed [DaemonApi.DialogSetting] hierarchy.
 */
@OptIn(InternalSerializationApi::class)
private object DialogSettingCachedSerializerDelegate : () -> KSerializer<Any> {
  override operator fun invoke(): KSerializer<Any> {
    @Suppress("UNCHECKED_CAST")
    val orCreateKotlinClass = DaemonApi.DialogSetting::class as KClass<Any>
    val kcs = arrayOf<KClass<out Any>>(DaemonApi.DialogSetting.Checkbox::class, DaemonApi.DialogSetting.MainChoice::class, DaemonApi.DialogSetting.SideChoice::class, DaemonApi.DialogSetting.TextField::class)
    // The serializer at index i must belong to the class at index i in kcs. Reordering only one of
    // the two arrays would pair a class with the wrong serializer.
    val serializers = arrayOf<KSerializer<out Any>>(DaemonApi.DialogSetting.Checkbox.serializer(), DaemonApi.DialogSetting.MainChoice.serializer(), DaemonApi.DialogSetting.SideChoice.serializer(), DaemonApi.DialogSetting.TextField.serializer())
    return SealedClassSerializer<Any>("fleet.protocol.code.daemon.DaemonApi.DialogSetting", orCreateKotlinClass, kcs, serializers)
  }
}
