package fleet.preferences

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

fun fleetVersion(default: String = "SNAPSHOT"): String = System.getProperty("fleet.version", default)

/**
 * Read once on first access; later changes to fleet.version are ignored.
 */
val fleetMajorVersion: FleetMajorVersion by lazy {
  parseFleetMajorVersion(fleetVersion())
}

// Takes the first two dot-separated numbers; anything else counts as a snapshot build.
fun parseFleetMajorVersion(fleetVersion: String): FleetMajorVersion {
  val components = fleetVersion.split(".")
  val major = components.getOrNull(0)?.toIntOrNull()
  val minor = components.getOrNull(1)?.toIntOrNull()
  // "1.2.3" gives 1.2, but "1.2-beta" fails because its second part is not an integer.
  return if (major != null && minor != null) {
    FleetMajorVersion(major, minor)
  }
  else FleetMajorVersion.Snapshot
}

// The build date property holds epoch seconds (UTC).
val fleetBuildDate: String? by lazy {
  // A missing or non-numeric property gives null.
  System.getProperty("fleet.build.date")?.toLongOrNull()?.let { seconds ->
    val formatter = DateTimeFormatter.ofPattern("MMM d, yyyy")
    LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC)
      .format(formatter)
  }
}
