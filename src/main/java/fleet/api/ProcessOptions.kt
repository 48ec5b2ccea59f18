package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The environment of a process that [ExecApi.exec] starts, relative to the host's own. */
@Serializable
sealed class EnvironmentOpts {
  @Serializable
  @SerialName("Inherit")
  object Inherit : EnvironmentOpts()

  /** The host's environment with [environment] put over it. */
  @Serializable
  @SerialName("Merge")
  data class Merge(val environment: Map<String, String>) : EnvironmentOpts()

  /** Only [environment]. */
  @Serializable
  @SerialName("Replace")
  data class Replace(val environment: Map<String, String>) : EnvironmentOpts()
}

/** A command sent to a running process. */
@Serializable
sealed class ProcessCommand {
  @Serializable
  @SerialName("Kill")
  object Kill : ProcessCommand()
}

/** A pseudo-terminal of the given size to run the process in. */
@Serializable
data class Pty(val columns: Int, val rows: Int)
