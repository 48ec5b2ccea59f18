/*
 * Moves the open channel's position to a new non-negative offset.
 */
package fleet.backend.fs

internal class PositionUpdate(private val channel: FSDFileChannel, private val newPosition: Long) {

  operator fun invoke() {
    channel.ensureOpen()
    require(newPosition >= 0L) { "Invalid position: $newPosition" }
    // The state is replaced by a copy rather than changed in place, so every other field keeps its
    // value.
    channel.state = channel.state.copy(position = channel.asInt(newPosition))
  }

}
