/*
 * Builds a new polymorphic serializer for the EndSpan status on each call, covering its Cancelled,
 * Failed and Success variants.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package fleet.reporting.shared.fahrplan

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

// Builds the sealed serializer for the EndSpan status and its three variants
internal object FahrplanEventEndSpanStatusSerializerLambda: () -> KSerializer<FahrplanEvent.EndSpan.Status> {
  /**
   * Classes and serializers are paired by position, so both arrays must keep the same order.
   * Cancelled and Success use object serializers, while Failed uses its own generated serializer.
   */
  override fun invoke(): KSerializer<FahrplanEvent.EndSpan.Status> =
    SealedClassSerializer("fleet.reporting.shared.fahrplan.FahrplanEvent.EndSpan.Status", FahrplanEvent.EndSpan.Status::class, arrayOf(FahrplanEvent.EndSpan.Status.Cancelled::class, FahrplanEvent.EndSpan.Status.Failed::class, FahrplanEvent.EndSpan.Status.Success::class), arrayOf(ObjectSerializer("Cancelled", FahrplanEvent.EndSpan.Status.Cancelled, emptyArray()), FahrplanEvent.EndSpan.Status.Failed.serializer(), ObjectSerializer("Success", FahrplanEvent.EndSpan.Status.Success, emptyArray())), emptyArray())
}
