// Stands in for the IDE platform: a running process's handler that tells its listeners of its output and end.
package com.intellij.execution.process

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.util.EventListener
import java.util.EventObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

interface ProcessListener : EventListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

class ProcessEvent(source: ProcessHandler, val text: String = "", val exitCode: Int = 0) : EventObject(source) {
  val processHandler: ProcessHandler get() = source as ProcessHandler
}

object ProcessOutputTypes {
  @JvmField val STDOUT: Key<Any> = Key("stdout")
  @JvmField val STDERR: Key<Any> = Key("stderr")
  @JvmField val SYSTEM: Key<Any> = Key("system")
}

object ProcessOutputType {
  /**
   * Only the STDERR key counts here, while the platform also counts its derived stderr output
   * types, such as those of colored output.
   */
  @JvmStatic
  fun isStderr(key: Key<*>): Boolean = key == ProcessOutputTypes.STDERR
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)

  @Volatile
  var exitCode: Int? = null
    private set

  val isProcessTerminated: Boolean get() = exitCode != null

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  fun addProcessListener(listener: ProcessListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  fun removeProcessListener(listener: ProcessListener) {
    listeners.remove(listener)
  }

  open fun startNotify() {
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
  }

  fun notifyTextAvailable(text: String, outputType: Key<*>) {
    listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
  }

  /**
   * Listeners hear only processTerminated here, while the platform first tells them
   * processWillTerminate.
   */
  protected fun notifyProcessTerminated(exitCode: Int) {
    this.exitCode = exitCode
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
    terminated.countDown()
  }

  fun waitFor(): Boolean {
    terminated.await()
    return true
  }

  abstract fun destroyProcess()
}
