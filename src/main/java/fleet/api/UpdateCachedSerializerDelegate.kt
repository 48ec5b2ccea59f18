/*
 * Builds a sealed-class serializer for Update that covers four subclasses, each paired with its
 * own generated serializer. The result is cast to KSerializer<Any> so that callers can store it
 * without a type parameter.
 */
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package fleet.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlin.reflect.KClass

// Lazily builds the polymorphic serializer for the sealed Update hierarchy
internal object UpdateCachedSerializerDelegate : Function0<KSerializer<Any>> {
	@Suppress("UNCHECKED_CAST")
	override fun invoke() : KSerializer<Any> {
		val _classLitA = Update::class
		val _classLitB = arrayOf<KClass<out Update>>(Update.Changed::class, Update.Deleted::class, Update.New::class, Update.ScanFinished::class)
		// This array must match the class array above in length and order, because
		// SealedClassSerializer pairs each subclass with the serializer at the same index.
		val _classLitC = arrayOf<KSerializer<out Update>>(Update.Changed.serializer(), Update.Deleted.serializer(), Update.New.serializer(), Update.ScanFinished.serializer())
		return SealedClassSerializer<Update>("fleet.api.Update", _classLitA, _classLitB, _classLitC) as KSerializer<Any>
	}
}
