/*
 * Extension helpers over ExecApi that fetch the remote environment and run a command to
 * completion. execute passes three fresh channels to exec: the process writes stdout and stderr
 * chunks into two of them, and execute reads from the control channel. Both output streams are
 * drained concurrently while the exit status is awaited, all inside a single timeout. On success
 * the control channel is closed after exit. On timeout a Kill command is sent and a fixed result
 * with exit code 124 is returned.
 */
@file:UseSerializers(DeferredSerializer::class)

package fleet.api

import fleet.rpc.core.Blob
import fleet.rpc.core.DeferredSerializer
import fleet.util.logging.KLoggers
import fleet.util.trySendSuspending
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.UseSerializers

internal val logger by lazy { KLoggers.logger(ExecApi::class) }

/**
 * Yields null for every ExitStatus variant other than ExitCode.
 */
val ExitStatus.exitCode: Int? get() = (this as? ExitStatus.ExitCode)?.code

suspend fun ExecApi.getEnvironment(): Map<String, String> =
    getEnvironmentInternal().let { (os, env) ->
        if (os == Os.Windows) env.toSortedMap(String.CASE_INSENSITIVE_ORDER)
        else env
    }

suspend fun ExecApi.execute(
    executable: String,
    arguments: List<String>,
    workingDir: String? = null,
    timeout: Duration = 5000.milliseconds,
    environment: EnvironmentOpts = EnvironmentOpts.Inherit,
): ExecutionResult {
    val output = Channel<Blob>()
    val error = Channel<Blob>()
    val control = Channel<ProcessCommand>()
    val process = exec(executable, arguments, workingDir, environment, control = control, stdout = output, stderr = error).unwrap()
    val cmd = "$executable ${arguments.joinToString(" ")}"
    logger.trace { "Running `$cmd`" }
    try {
        return withTimeout(timeout) {
            // Collects both output streams and the exit code of the spawned process
            async {
                // toList returns only once the channel is closed, so each stream is drained in its
                // own child while exit is awaited.
                val outputText = async { output.toList().joinToString("") { it.bytes.decodeToString() } }
                val errorText = async { error.toList().joinToString("") { it.bytes.decodeToString() } }
                val code = process.exitCode.await().exitCode
                // No command is needed once the process has exited.
                control.close()
                ExecutionResult(outputText.await(), errorText.await(), code)
            }
        }.await()
    }
    catch (e: TimeoutCancellationException) {
        logger.warn { "Timeout while running $cmd due to ${e.localizedMessage}" }
        // Kill goes over the control channel, which is still open because the timeout fired before
        // it was closed.
        control.trySendSuspending(ProcessCommand.Kill)
    }
    // Reached only after a timeout; stderr is "<Timeout>" and the exit code is 124.
    return ExecutionResult("", "<Timeout>", 124)
}
