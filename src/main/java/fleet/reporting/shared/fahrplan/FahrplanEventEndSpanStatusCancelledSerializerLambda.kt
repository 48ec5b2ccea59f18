/*
 * Supplies the serializer for the Cancelled status singleton, so decoding returns that same
 * object. The empty array attaches no class annotations.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fleet.reporting.shared.fahrplan

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

// Builds the object serializer for the Cancelled status
internal object FahrplanEventEndSpanStatusCancelledSerializerLambda: () -> KSerializer<FahrplanEvent.EndSpan.Status.Cancelled> {
  override fun invoke(): KSerializer<FahrplanEvent.EndSpan.Status.Cancelled> =
    ObjectSerializer("Cancelled", FahrplanEvent.EndSpan.Status.Cancelled, emptyArray())
}
