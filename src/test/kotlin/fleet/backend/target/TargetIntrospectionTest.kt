/*
 * Points the global fleet connection at a local host for one test and restores the previous
 * connection afterwards. The introspector of the exec api target type is asked, on that host, for
 * an environment variable and for the output of scripts.
 */
package fleet.backend.target

import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.backend.execution.LocalHost
import fleet.backend.workspace.globalFleetConnection
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class TargetIntrospectionTest {
  /**
   * Read when the instance is made, before the test replaces it.
   */
  private val previousConnection = globalFleetConnection

  @AfterEach
  fun restore() {
    globalFleetConnection = previousConnection
  }

  @Test
  fun `a host is asked for its environment variables and a script's output, and a failing script fails the promise`() {
    val host = LocalHost()
    globalFleetConnection = host.connection()
    val configuration = FleetExecApiTargetEnvironmentConfiguration(FileAddress(host.hostId, ProtocolPath.of("/", Os.Linux)))
    val introspectable = FleetExecApiTargetEnvironmentType().createIntrospector(configuration)
    // The host runs locally, so its PATH matches this process's own.
    assertEquals(System.getenv("PATH"), introspectable.promiseEnvironmentVariable("PATH").get(10, TimeUnit.SECONDS))
    // ${'$'} writes a literal dollar sign, so the shell sees $IFS where spaces would be. Only out,
    // written to standard output, is expected in the result, not err.
    assertEquals("out\n", introspectable.promiseExecuteScript("sh -c echo${'$'}IFS'out';echo${'$'}IFS'err'>&2").get(10, TimeUnit.SECONDS))
    // A program that cannot be run fails the promise, and get rethrows this as ExecutionException.
    assertThrows<ExecutionException> { introspectable.promiseExecuteScript("no-such-program-here").get(10, TimeUnit.SECONDS) }
  }
}
