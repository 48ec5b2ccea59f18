// Stands in for the workspace's file-system host (its fsd) over the folder it was started with: the file system through
// the project's NioFsApi, change notifications through the JDK's watch service, processes through the JDK's process API.
package workspace

import fleet.api.Arch
import fleet.api.EnvironmentOpts
import fleet.api.ExecApi
import fleet.api.ExitStatus
import fleet.api.FsApi
import fleet.api.FsEvent
import fleet.api.FsdGreeting
import fleet.api.IOError
import fleet.api.Os
import fleet.api.OsAwareEnvironment
import fleet.api.Platform
import fleet.api.ProcessCommand
import fleet.api.ProcessStatus
import fleet.api.ProtocolPath
import fleet.api.Pty
import fleet.api.RemoteProcess
import fleet.api.RpcResult
import fleet.api.SpawnedProcess
import fleet.api.WatchApi
import fleet.backend.fs.NioFsApi
import fleet.backend.fs.ToIoError
import fleet.rpc.core.Blob
import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.StandardWatchEventKinds.OVERFLOW
import java.nio.file.WatchKey
import kotlin.streams.toList

/**
 * The host's OS is read once from os.name, with any name not starting with Windows or Mac taken as
 * Linux, and the greeting, platform and environment report it. Each watch call opens its own JDK
 * watch service, then a coroutine on the IO dispatcher turns its events into FsEvents, registers
 * directories created under a recursive watch, and is cancelled when the events channel closes.
 * Exec starts the process on the IO dispatcher, feeds stdin, kills the process on a Kill command,
 * and copies stdout and stderr in blobs of up to 8192 bytes; the exit status completes only after
 * both copies end.
 */
private val os: Os = System.getProperty("os.name").let {
  when {
    it.startsWith("Windows") -> Os.Windows
    it.startsWith("Mac") -> Os.MacOs
    else -> Os.Linux
  }
}

/** The files of the host, by the project's NioFsApi; it greets with the root of the workspace's folder. */
class RootFsApi(private val route: UID, private val root: Path) : FsApi by NioFsApi {
  override suspend fun getGreeting(): FsdGreeting =
    FsdGreeting(route, runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost"), os, os == Os.Linux,
                listOf(ProtocolPath.fromNioPath(root).root))
}

/** Sends the changes under a folder until the caller closes the channel. */
class RootWatchApi(private val scope: CoroutineScope) : WatchApi {
  override suspend fun watch(path: ProtocolPath, events: SendChannel<FsEvent>) = watch(path, events, false)

  override suspend fun watchRecursively(path: ProtocolPath, events: SendChannel<FsEvent>) = watch(path, events, true)

  private fun watch(path: ProtocolPath, events: SendChannel<FsEvent>, recursive: Boolean) {
    val service = FileSystems.getDefault().newWatchService()
    val keys = HashMap<WatchKey, Path>()
    fun register(dir: Path) {
      val dirs = if (recursive) Files.walk(dir).use { it.filter(Files::isDirectory).toList() } else listOf(dir)
      dirs.forEach { keys[it.register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)] = it }
    }
    register(path.toNio())
    val job = scope.launch(Dispatchers.IO) {
      service.use {
        while (isActive) {
          val key = runInterruptible { service.take() }
          val dir = keys[key] ?: continue
          for (event in key.pollEvents()) {
            val changed = dir.resolve(event.context() as? Path ?: Path.of(""))
            events.send(when {
              event.kind() == OVERFLOW -> FsEvent.Rescan(ProtocolPath.fromNioPath(dir))
              event.kind() == ENTRY_DELETE -> FsEvent.Removed(ProtocolPath.fromNioPath(changed))
              else -> FsEvent.Changed(ProtocolPath.fromNioPath(changed), Files.isDirectory(changed))
            })
            if (recursive && event.kind() == ENTRY_CREATE && Files.isDirectory(changed)) register(changed)
          }
          if (!key.reset()) keys.remove(key)
        }
      }
    }
    events.invokeOnClose { job.cancel() }
  }
}

/** Runs processes on the host. */
class RootExecApi(private val scope: CoroutineScope) : ExecApi {
  override suspend fun exec(
    executable: String, arguments: List<String>, workingDirectoryPath: String?, environment: EnvironmentOpts,
    stdin: ReceiveChannel<Blob>, control: ReceiveChannel<ProcessCommand>, stdout: SendChannel<Blob>, stderr: SendChannel<Blob>, pty: Pty?,
  ): RpcResult<SpawnedProcess, IOError> {
    val builder = ProcessBuilder(listOf(executable) + arguments)
    workingDirectoryPath?.let { builder.directory(File(it)) }
    when (environment) {
      is EnvironmentOpts.Merge -> builder.environment().putAll(environment.environment)
      is EnvironmentOpts.Replace -> builder.environment().run { clear(); putAll(environment.environment) }
      else -> {}
    }
    val process = try {
      withContext(Dispatchers.IO) { builder.start() }
    }
    catch (e: IOException) {
      return RpcResult.failure(ToIoError(e))
    }
    val exit = CompletableDeferred<ExitStatus>()
    scope.launch(Dispatchers.IO) {
      val input = launch { runCatching { process.outputStream.use { out -> for (blob in stdin) out.apply { write(blob.bytes); flush() } } } }
      val commands = launch { for (command in control) if (command is ProcessCommand.Kill) process.destroyForcibly() }
      val output = launch { pump(process.inputStream, stdout) }
      val error = launch { pump(process.errorStream, stderr) }
      val code = runInterruptible { process.waitFor() }
      output.join()
      error.join()
      input.cancel()
      commands.cancel()
      exit.complete(ExitStatus.ExitCode(code))
    }
    return RpcResult.success(SpawnedProcess(process.pid().toInt(), exit))
  }

  private suspend fun pump(stream: InputStream, into: SendChannel<Blob>) {
    val buffer = ByteArray(8192)
    stream.use {
      while (true) {
        val read = runInterruptible { stream.read(buffer) }
        if (read < 0) break
        into.send(Blob(buffer.copyOf(read)))
      }
    }
    into.close()
  }

  override suspend fun getPlatform(): Platform =
    Platform(os, if (System.getProperty("os.arch").let { it.contains("aarch64") || it.contains("arm") }) Arch.Arm64 else Arch.X64)

  override suspend fun getEnvironmentInternal(): OsAwareEnvironment = OsAwareEnvironment(os, System.getenv())

  override suspend fun getProcessList(): List<RemoteProcess> = ProcessHandle.allProcesses().map(::remote).toList()

  override suspend fun getProcessInfo(pid: Int): RemoteProcess =
    ProcessHandle.of(pid.toLong()).map(::remote).orElseThrow { NoSuchElementException("No process $pid") }

  override suspend fun kill(pid: Int, signal: Int) {
    ProcessHandle.of(pid.toLong()).ifPresent { if (signal == 9) it.destroyForcibly() else it.destroy() }
  }

  private fun remote(handle: ProcessHandle): RemoteProcess {
    val info = handle.info()
    val command = info.command().orElse("")
    return RemoteProcess(File(command).name, listOf(command) + info.arguments().orElse(emptyArray()), command, handle.pid().toInt(),
                         handle.parent().map { it.pid().toInt() }.orElse(null), if (handle.isAlive) ProcessStatus.Run else ProcessStatus.Unknown,
                         null, emptyList(), "")
  }
}
