/*
 * Declares a suspendable remote interface for starting processes and inspecting the host. A spawn
 * call wires the process's input, output, error and control streams to coroutine channels and
 * returns either the spawned process or an I/O error. The other calls report platform, environment
 * and running processes, or signal a process by its pid.
 */
package fleet.api

import fleet.rpc.FleetApi
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * API for executing processes.
 */
interface ExecApi : FleetApi {

  /**
   * Execute a process.
   *
   */
  suspend fun exec(
    executable:       String,
    arguments:        List<String>,
    workingDirectoryPath: String?,
    environment:      EnvironmentOpts = EnvironmentOpts.Inherit,
    stdin:            ReceiveChannel<Blob> = Channel(),
    control:      ReceiveChannel<ProcessCommand> = Channel(),
    stdout:           SendChannel<Blob> = Channel(),
    stderr:           SendChannel<Blob> = Channel(),
    pty: Pty? = null
  ): RpcResult<SpawnedProcess, IOError>


  /**
   * Returns the [Platform] on which we're running.
   *
   * @see Platform
   */
  suspend fun getPlatform(): Platform

  /**
   * Gets the current environment.
   */
  suspend fun getEnvironmentInternal(): OsAwareEnvironment

  suspend fun getProcessList(): List<RemoteProcess>

  /**
   * Looks up a single process by the same pid values that the process list reports.
   */
  suspend fun getProcessInfo(pid: Int): RemoteProcess

  /**
   * The signal is given as a bare integer rather than a typed value.
   */
  suspend fun kill(pid: Int, signal: Int)
}
