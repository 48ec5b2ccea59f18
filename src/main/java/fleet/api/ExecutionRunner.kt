/*
 * Waits for a spawned process to exit, then reads all of its stdout and stderr and decodes them as
 * UTF-8. Cancellation or any other failure sends Kill over the control channel and yields an exit
 * code of 124 instead of propagating.
 */
package fleet.api

import fleet.rpc.core.Blob
import fleet.util.trySendSuspending
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

internal suspend fun CoroutineScope.runExecution(
    process: SpawnedProcess,
    output: ReceiveChannel<Blob>,
    error: ReceiveChannel<Blob>,
    control: SendChannel<ProcessCommand>,
    cmd: String
): ExecutionResult {
    return try {
        // The exit status is awaited before either stream is read.
        val exitCode = process.exitCode.await()
        val realOutput = String(output.readAllBytes(), Charsets.UTF_8)
        val realError = String(error.readAllBytes(), Charsets.UTF_8)
        ExecutionResult(realOutput, realError, exitCode.exitCode)
    }
    catch (e: CancellationException) {
        // A cancelled run is treated as a timeout: kill the process and report exit code 124
        logger.warn { "Timeout while running $cmd due to ${e.localizedMessage}" }
        control.trySendSuspending(ProcessCommand.Kill)
        ExecutionResult("", "<Timeout>", 124)
    }
    catch(e: Throwable) {
        logger.warn { "Timeout while running $cmd due to ${e.localizedMessage}" }
        control.trySendSuspending(ProcessCommand.Kill)
        // Unlike the cancellation branch, stderr carries the exception's message rather than
        // "<Timeout>".
        ExecutionResult("", e.localizedMessage, 124)
    }
}
