/*
 * Tests the execute and getEnvironment helpers of ExecApi against a fake Host. Its exec replies at
 * once with a spawned process, then plays the output, the exit status and any control command in a
 * coroutine of the test's scope. The scope is cancelled after each test, so a process that never
 * exits leaves no coroutine running into the next test.
 */
package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.milliseconds

class ExecApiTest {
  private val scope = CoroutineScope(Dispatchers.Default)

  @AfterEach
  fun stop() = scope.cancel()

  /** A host whose process writes [stdoutText] and "warning" and then ends with [exit] (never, when null). */
  private inner class Host(private val stdoutText: String, private val exit: ExitStatus?, private val os: Os = Os.Linux) : ExecApi {
    // Completed with the first control command the caller sends, so a test can check whether the
    // helper killed the process.
    val received = CompletableDeferred<ProcessCommand>()

    override suspend fun exec(
      executable: String, arguments: List<String>, workingDirectoryPath: String?, environment: EnvironmentOpts,
      stdin: ReceiveChannel<Blob>, control: ReceiveChannel<ProcessCommand>, stdout: SendChannel<Blob>,
      stderr: SendChannel<Blob>, pty: Pty?,
    ): RpcResult<SpawnedProcess, IOError> {
      // Stays incomplete when exit is null, which stands for a process that never ends.
      val exitCode = CompletableDeferred<ExitStatus>()
      scope.launch {
        stdout.send(Blob(stdoutText.toByteArray()))
        // Each stream is closed after one blob, so a reader that collects until close can finish.
        stdout.close()
        stderr.send(Blob("warning".toByteArray()))
        stderr.close()
        exit?.let(exitCode::complete)
        // receiveCatching yields null once control is closed, so a caller that sends no command
        // leaves received incomplete instead of failing the coroutine.
        control.receiveCatching().getOrNull()?.let(received::complete)
      }
      return RpcResult.success(SpawnedProcess(42, exitCode))
    }

    override suspend fun getPlatform() = Platform(os, Arch.X64)
    // The key is stored as "Path" in mixed case, which the Windows test then looks up as "PATH".
    override suspend fun getEnvironmentInternal() = OsAwareEnvironment(os, mapOf("Path" to "C:\\bin"))
    override suspend fun getProcessList(): List<RemoteProcess> = emptyList()
    override suspend fun getProcessInfo(pid: Int): RemoteProcess = throw UnsupportedOperationException()
    override suspend fun kill(pid: Int, signal: Int) = Unit
  }

  @Test
  fun `execute collects both outputs and the exit code`() = runBlocking {
    val result = Host("hello", ExitStatus.ExitCode(3)).execute("echo", listOf("hello"))
    assertEquals(ExecutionResult("hello", "warning", 3), result)
  }

  @Test
  fun `a process that outlives the timeout is killed and reported as 124`() = runBlocking {
    val host = Host("partial", exit = null)
    // No exit status ever arrives, so the 200 ms timeout passes. The result drops the "partial"
    // output, puts "<Timeout>" in stderr and uses exit code 124, and Kill must have been sent on
    // the control channel.
    val result = host.execute("sleep", listOf("10"), timeout = 200.milliseconds)
    assertEquals(ExecutionResult("", "<Timeout>", 124), result)
    assertEquals(ProcessCommand.Kill, host.received.await())
  }

  @Test
  fun `a Windows environment is read without regard to case`() = runBlocking {
    assertEquals("C:\\bin", Host("", null, Os.Windows).getEnvironment()["PATH"])
    // The same map read as Linux is looked up with case kept, so "PATH" misses.
    assertEquals(null, Host("", null, Os.Linux).getEnvironment()["PATH"])
  }
}
