/*
 * Supplies the serializer for the Success status singleton, so decoding returns that same object.
 * The empty array attaches no class annotations.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fleet.reporting.shared.fahrplan

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

// Builds the object serializer for the Success status
internal object FahrplanEventEndSpanStatusSuccessSerializerLambda: () -> KSerializer<FahrplanEvent.EndSpan.Status.Success> {
  override fun invoke(): KSerializer<FahrplanEvent.EndSpan.Status.Success> =
    ObjectSerializer("Success", FahrplanEvent.EndSpan.Status.Success, emptyArray())
}
