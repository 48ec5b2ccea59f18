/*
 * Holds a two-part version ordered by big, then little.
 */
package fleet.preferences

data class FleetMajorVersion(
  val big: Int,
  val little: Int,
) : Comparable<FleetMajorVersion> {

  companion object {
    /**
     * With both parts at Int max, Snapshot sorts at or above every version and prints as SNAPSHOT.
     */
    val Snapshot: FleetMajorVersion = FleetMajorVersion(Integer.MAX_VALUE, Integer.MAX_VALUE)
  }

  override fun compareTo(other: FleetMajorVersion): Int = when {
    big > other.big -> 1
    big < other.big -> -1
    little > other.little -> 1
    little < other.little -> -1
    else -> 0
  }

  override fun toString(): String = when (this) {
    Snapshot -> "SNAPSHOT"
    else -> "${big}.${little}"
  }
}
