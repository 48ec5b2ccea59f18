/*
 * Builds a new polymorphic serializer for FahrplanEvent on each call from the generated
 * serializers of its four subclasses.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package fleet.reporting.shared.fahrplan

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

// Builds the sealed serializer for FahrplanEvent and its four subclasses
internal object FahrplanEventSerializerLambda: () -> KSerializer<FahrplanEvent> {
  /**
   * Subclasses and serializers are paired by position, so both arrays must list EndSpan,
   * RecordingEnd, RecordingStart and StartSpan in the same order.
   */
  override fun invoke(): KSerializer<FahrplanEvent> =
    SealedClassSerializer("fleet.reporting.shared.fahrplan.FahrplanEvent", FahrplanEvent::class, arrayOf(FahrplanEvent.EndSpan::class, FahrplanEvent.RecordingEnd::class, FahrplanEvent.RecordingStart::class, FahrplanEvent.StartSpan::class), arrayOf(FahrplanEvent.EndSpan.serializer(), FahrplanEvent.RecordingEnd.serializer(), FahrplanEvent.RecordingStart.serializer(), FahrplanEvent.StartSpan.serializer()), emptyArray())
}
