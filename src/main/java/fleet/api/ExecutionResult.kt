/*
 * Bundles stdout and stderr text with an exit code that may be null.
 */
package fleet.api

data class ExecutionResult(
  val stdout: String,
  val stderr: String,
  val exitCode: Int?,
)
