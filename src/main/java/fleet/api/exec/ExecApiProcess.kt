/*
 * Starts a process on a host through ExecApi and offers it to blocking code. process() makes
 * unlimited channels for stdin, stdout, stderr and control, passes them to exec and wraps the
 * spawned handle with them; toBlocking gives a java.lang.Process whose streams, waits and exit
 * checks use those channels and the spawned exit code, blocking the calling thread through
 * runBlocking.
 */
package fleet.api.exec

import fleet.api.EnvironmentOpts
import fleet.api.ExecApi
import fleet.api.ProcessCommand
import fleet.api.SpawnedProcess
import fleet.api.exitCode
import fleet.api.unwrap
import fleet.rpc.core.Blob
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.runBlocking
import java.io.InputStream
import java.io.OutputStream

/** A process started on a host through [ExecApi], with its streams and its control channel. */
class ExecApiProcess(
  val spawned: SpawnedProcess,
  val stdin: SendChannel<Blob>,
  val stdout: ReceiveChannel<Blob>,
  val stderr: ReceiveChannel<Blob>,
  val control: SendChannel<ProcessCommand>,
) {
  /**
   * Defaults: the host's environment as is and no working directory; both go straight into exec.
   */
  class Builder {
    var environment: EnvironmentOpts = EnvironmentOpts.Inherit
    var workingDirectory: String? = null
  }

  /** A [Process] view for code that blocks; its calls block the calling thread. */
  fun toBlocking(): Process = BlockingProcess(this)
}

/** Starts [command] (the executable, then its arguments) on the host. */
suspend fun ExecApi.process(command: List<String>, configure: ExecApiProcess.Builder.() -> Unit = {}): ExecApiProcess {
  val options = ExecApiProcess.Builder().apply(configure)
  // Unlimited buffers mean sends never suspend for space, so stdin writes and destroy's trySend
  // succeed while the channel is open.
  val stdin = Channel<Blob>(Channel.UNLIMITED)
  val stdout = Channel<Blob>(Channel.UNLIMITED)
  val stderr = Channel<Blob>(Channel.UNLIMITED)
  val control = Channel<ProcessCommand>(Channel.UNLIMITED)
  // An empty command throws NoSuchElementException from first(); a failed exec is thrown by
  // unwrap.
  val spawned = exec(command.first(), command.drop(1), options.workingDirectory, options.environment,
                     stdin = stdin, control = control, stdout = stdout, stderr = stderr).unwrap()
  return ExecApiProcess(spawned, stdin, stdout, stderr, control)
}

private class BlockingProcess(private val process: ExecApiProcess) : Process() {
  private val input = ChannelInputStream(process.stdout)
  private val error = ChannelInputStream(process.stderr)
  private val output = object : OutputStream() {
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
    // Copies the range so the caller may reuse its array after write returns.
    override fun write(b: ByteArray, off: Int, len: Int) = runBlocking { process.stdin.send(Blob(b.copyOfRange(off, off + len))) }
    override fun close() {
      process.stdin.close()
    }
  }

  override fun getOutputStream(): OutputStream = output
  override fun getInputStream(): InputStream = input
  override fun getErrorStream(): InputStream = error
  override fun waitFor(): Int = runBlocking { process.spawned.exitCode.await() }.exitCode ?: -1

  @OptIn(ExperimentalCoroutinesApi::class)
  override fun exitValue(): Int {
    if (!process.spawned.exitCode.isCompleted) throw IllegalThreadStateException("The process is running")
    return process.spawned.exitCode.getCompleted().exitCode ?: -1
  }

  override fun isAlive(): Boolean = !process.spawned.exitCode.isCompleted
  override fun pid(): Long = process.spawned.pid.toLong()

  override fun destroy() {
    // Does not wait for the process to end; if control is closed the command is dropped.
    process.control.trySend(ProcessCommand.Kill)
  }
}

private class ChannelInputStream(private val channel: ReceiveChannel<Blob>) : InputStream() {
  private var chunk = ByteArray(0)
  private var position = 0

  override fun read(): Int {
    if (!fill()) return -1
    // Masks the signed byte into 0..255, so -1 reads as 255, not end of stream.
    return chunk[position++].toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    if (!fill()) return -1
    // Reads never cross blobs: with a 10-byte chunk at position 7 and len 100, this returns 3.
    val n = minOf(len, chunk.size - position)
    chunk.copyInto(b, off, position, position + n)
    position += n
    return n
  }

  /** False once the stream is closed and read to its end. */
  private fun fill(): Boolean {
    while (position == chunk.size) {
      // A closed channel gives null, ending the stream; an empty blob loops to the next.
      chunk = runBlocking { channel.receiveCatching().getOrNull() }?.bytes ?: return false
      position = 0
    }
    return true
  }
}
