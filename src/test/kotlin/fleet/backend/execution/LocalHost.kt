package fleet.backend.execution

import fleet.api.Arch
import fleet.api.EnvironmentOpts
import fleet.api.ExecApi
import fleet.api.ExitStatus
import fleet.api.FsdGreeting
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.OsAwareEnvironment
import fleet.api.Os
import fleet.api.Platform
import fleet.api.ProcessCommand
import fleet.api.Pty
import fleet.api.RemoteProcess
import fleet.api.RpcResult
import fleet.api.SpawnedProcess
import fleet.backend.workspace.BackendTopology
import fleet.backend.workspace.FleetConnection
import fleet.backend.workspace.FsdBackendInfo
import fleet.rpc.FleetApi
import fleet.rpc.client.ApiService
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.io.File
import java.io.InputStream
import kotlin.reflect.KClass

/** A host of the workspace whose ExecApi starts processes on this machine (its FsApi is the backend's local one). */
class LocalHost {
  val hostId = HostId(UID.random())
  private val route = UID.random()
  private val scope = CoroutineScope(Dispatchers.IO)

  private val execApi = object : ExecApi {
    override suspend fun exec(executable: String, arguments: List<String>, workingDirectoryPath: String?, environment: EnvironmentOpts,
                              stdin: ReceiveChannel<Blob>, control: ReceiveChannel<ProcessCommand>, stdout: SendChannel<Blob>,
                              stderr: SendChannel<Blob>, pty: Pty?): RpcResult<SpawnedProcess, IOError> {
      val builder = ProcessBuilder(listOf(executable) + arguments).directory(workingDirectoryPath?.let(::File))
      when (environment) {
        is EnvironmentOpts.Merge -> builder.environment().putAll(environment.environment)
        is EnvironmentOpts.Replace -> builder.environment().apply { clear() }.putAll(environment.environment)
        EnvironmentOpts.Inherit -> Unit
      }
      val process = builder.start()
      val exitCode = CompletableDeferred<ExitStatus>()
      scope.launch { pump(process.inputStream, stdout) }
      scope.launch { pump(process.errorStream, stderr) }
      scope.launch { exitCode.complete(ExitStatus.ExitCode(runInterruptible { process.waitFor() })) }
      scope.launch { for (command in control) process.destroy() }
      return RpcResult.success(SpawnedProcess(process.pid().toInt(), exitCode))
    }

    override suspend fun getPlatform() = Platform(Os.Linux, Arch.X64)
    override suspend fun getEnvironmentInternal() = OsAwareEnvironment(Os.Linux, System.getenv())
    override suspend fun getProcessList(): List<RemoteProcess> = emptyList()
    override suspend fun getProcessInfo(pid: Int): RemoteProcess = throw UnsupportedOperationException()
    override suspend fun kill(pid: Int, signal: Int) = Unit
  }

  private suspend fun pump(input: InputStream, output: SendChannel<Blob>) {
    val buffer = ByteArray(8192)
    while (true) {
      val n = runInterruptible { input.read(buffer) }
      if (n < 0) break
      output.send(Blob(buffer.copyOf(n)))
    }
    output.close()
  }

  /** A connection whose topology holds this host. */
  fun connection(): FleetConnection {
    val info = FsdBackendInfo(hostId, FsdGreeting(route, "local", Os.Linux, true, emptyList()), System.getenv(), null)
    val topology = object : BackendTopology {
      override fun get(hostId: HostId): FsdBackendInfo? = info.takeIf { hostId == this@LocalHost.hostId }
      override suspend fun waitFor(hostId: HostId, timeout: Long): FsdBackendInfo? = get(hostId)
    }
    val api = object : ApiService {
      @Suppress("UNCHECKED_CAST")
      override fun <T : FleetApi> proxy(klass: KClass<T>, route: UID): T = execApi as T
    }
    return FleetConnection(LifetimeSource(), topology, HostId(UID.random()), api)
  }
}
