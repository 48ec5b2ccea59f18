/*
 * Each call to invoke builds a new polymorphic serializer for the sealed
 * DaemonApi.CodeVisionElementData hierarchy and returns it as a plain KSerializer<Any>. It does
 * this by passing five subclasses, together with their generated serializers, to
 * SealedClassSerializer.
 */
package fleet.protocol.code.daemon

import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

/**
 * Builds the polymorphic serializer for the sealed [DaemonApi.CodeVisionElementData] hierarchy.
 */
@OptIn(InternalSerializationApi::class)
private object CodeVisionElementDataCachedSerializerDelegate : () -> KSerializer<Any> {
    override operator fun invoke(): KSerializer<Any> {
        // Generics are erased, so this cast is not checked. It only widens the base class type so
        // that SealedClassSerializer<Any> will accept it.
        @Suppress("UNCHECKED_CAST")
        val orCreateKotlinClass = DaemonApi.CodeVisionElementData::class as KClass<Any>
        val kcs = arrayOf<KClass<out Any>>(DaemonApi.CodeVisionElementData.ExecutionCodeVisionElementData::class, DaemonApi.CodeVisionElementData.SubCountCodeVisionElementData::class, DaemonApi.CodeVisionElementData.SuperCountCodeVisionElementData::class, DaemonApi.CodeVisionElementData.UsagesCountCodeVisionElementData::class, DaemonApi.CodeVisionElementData.WhateverCodeVisionElementData::class)
        // Each serializer is matched to the class at the same index in kcs, so both arrays must
        // keep the same length and order.
        val serializers = arrayOf<KSerializer<out Any>>(DaemonApi.CodeVisionElementData.ExecutionCodeVisionElementData.serializer(), DaemonApi.CodeVisionElementData.SubCountCodeVisionElementData.serializer(), DaemonApi.CodeVisionElementData.SuperCountCodeVisionElementData.serializer(), DaemonApi.CodeVisionElementData.UsagesCountCodeVisionElementData.serializer(), DaemonApi.CodeVisionElementData.WhateverCodeVisionElementData.serializer())
        // The returned serializer cannot encode a value whose class is not one of the five listed.
        return SealedClassSerializer<Any>("fleet.protocol.code.daemon.DaemonApi.CodeVisionElementData", orCreateKotlinClass, kcs, serializers)
    }
}
