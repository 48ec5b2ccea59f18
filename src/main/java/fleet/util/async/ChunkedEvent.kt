package fleet.util.async

private sealed class ChunkedEvent<out T> {
  data class Payload<out T>(val payload: T) : ChunkedEvent<T>()
  /**
   * Unit parameter exists because a data class needs at least one.
   */
  data class Tick<out T>(val useless: Unit = Unit) : ChunkedEvent<T>()
  data class Done<out T>(val useless: Unit = Unit) : ChunkedEvent<T>()
}
