/*
 * Events of a Fahrplan recording, encoded with kotlinx polymorphic serialization; a StartSpan and
 * its EndSpan are paired by spanId.
 */
package fleet.reporting.shared.fahrplan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One event of a recording; [ts] is in epoch nanoseconds, -1 where a span's start lies before the recording.
 */
@Serializable
sealed class FahrplanEvent {
  /**
   * Every kind carries a timestamp, so events of all kinds can be compared on one time scale.
   */
  abstract val ts: Long

  @Serializable
  data class StartSpan(override val ts: Long, val spanId: String, val parentSpanId: String?, val name: String) : FahrplanEvent()

  @Serializable
  data class EndSpan(override val ts: Long, val spanId: String, val status: Status) : FahrplanEvent() {
    @Serializable
    sealed class Status {
      @Serializable
      @SerialName("Cancelled")
      object Cancelled : Status()

      /**
       * Has no SerialName, so its serial name is the class's qualified name.
       */
      @Serializable
      data class Failed(val message: String?) : Status()

      @Serializable
      @SerialName("Success")
      object Success : Status()
    }
  }

  @Serializable
  data class RecordingStart(override val ts: Long) : FahrplanEvent()

  @Serializable
  data class RecordingEnd(override val ts: Long) : FahrplanEvent()
}
