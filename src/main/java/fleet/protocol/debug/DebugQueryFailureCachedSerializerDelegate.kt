/*
 * Builds, on each call, a sealed-class serializer for DebugQueryFailure that handles its four
 * listed subtypes; the file-wide suppression lets the code reach the internal
 * SealedClassSerializer constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fleet.protocol.debug

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

// Builds the polymorphic serializer covering every DebugQueryFailure subtype
@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
private object DebugQueryFailureCachedSerializerDelegate: () -> KSerializer<Any>  {
  /**
   * The two arrays are matched by position, so each subclass must share its index with its
   * serializer; the empty array passes no class annotations, and the cast widens the result to
   * KSerializer<Any> to fit the function type.
   */
  override fun invoke(): KSerializer<Any> = SealedClassSerializer("fleet.protocol.debug.DebugQueryFailure", DebugQueryFailure::class, arrayOf(DebugQueryFailure.ConnectionFailed::class, DebugQueryFailure.Failure::class, DebugQueryFailure.SessionClosed::class, DebugQueryFailure.SuspensionInvalidated::class), arrayOf(DebugQueryFailure.ConnectionFailed.serializer(), DebugQueryFailure.Failure.serializer(), DebugQueryFailure.SessionClosed.serializer(), DebugQueryFailure.SuspensionInvalidated.serializer()), emptyArray()) as KSerializer<Any>
}
