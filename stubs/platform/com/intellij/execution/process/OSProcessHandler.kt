// Stands in for the IDE platform: the handler of a process of the operating system: once started, it tells its listeners
// of the process's output as it is read (stdout and stderr) and then of its end with the exit code.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.io.InputStream
import kotlin.concurrent.thread

class OSProcessHandler(private val process: Process) : ProcessHandler() {
  override fun startNotify() {
    super.startNotify()
    val readers = listOf(read(process.inputStream, ProcessOutputTypes.STDOUT), read(process.errorStream, ProcessOutputTypes.STDERR))
    thread(isDaemon = true) {
      readers.forEach { it.join() }
      notifyProcessTerminated(process.waitFor())
    }
  }

  private fun read(stream: InputStream, outputType: Key<*>) = thread(isDaemon = true) {
    val reader = stream.reader()
    val buffer = CharArray(8192)
    while (true) {
      val count = reader.read(buffer)
      if (count < 0) break
      notifyTextAvailable(String(buffer, 0, count), outputType)
    }
  }

  override fun destroyProcess() {
    process.destroy()
  }
}
