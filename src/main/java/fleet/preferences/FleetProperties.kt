package fleet.preferences

import java.nio.file.Path

/** A property of the running program (a JVM system property); null when unset. */
fun fleetProperty(name: String): String? = System.getProperty(name)

/**
 * True when running from an installed distribution, false when running from sources (then the
 * paths are resolved inside the source repository). Unset means a distribution; any value of
 * "fleet.distribution.mode" other than "true" selects the sources.
 */
fun isFleetDistributionMode(): Boolean = fleetProperty("fleet.distribution.mode")?.toBoolean() ?: true

/**
 * The per-user directory of one kind on the current OS, in the layout [FleetPaths] uses:
 * macOS under `~/Library/<mac>`, Windows under `%<winEnv>%` with `<winSub>` last,
 * Linux under `$<xdgEnv>` (or `~/<xdgDefault>` when that variable is unset or empty) with `<linuxSub>` last.
 */
fun resolveFleetDirectory(mac: String, winEnv: String, winSub: String, xdgEnv: String, xdgDefault: String, linuxSub: String): String {
  val home = System.getProperty("user.home")
  return when (Os.CURRENT) {
    Os.MACOS -> Path.of(home, "Library", mac, "JetBrains", "Fleet")
    Os.WINDOWS -> Path.of(System.getenv(winEnv) ?: error("$winEnv is not set"), "JetBrains", "Fleet", winSub)
    Os.LINUX -> Path.of(System.getenv(xdgEnv)?.takeIf { it.isNotEmpty() } ?: Path.of(home, xdgDefault).toString(), "JetBrains", "Fleet", linuxSub)
  }.toString()
}
