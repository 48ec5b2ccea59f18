// Stands in for the IDE platform: the headless application: its services, listeners and extensions come from plugin.xml; the one
// dispatch thread is the AWT event dispatch thread; read and write actions run under one read-write lock.
package com.intellij.openapi.application

import com.intellij.configurationStore.ComponentStore
import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.awt.EventQueue
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class Application private constructor(val registrations: Registrations) : ComponentManager(null, registrations) {
  constructor() : this(Registrations())

  /** What plugin.xml registers for every project. */
  val projectRegistrations = Registrations()

  val extensionArea: ExtensionsArea = ExtensionsArea(this)

  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  init {
    // the platform's own implementations of its services; plugin.xml may override them
    registrations.services["com.intellij.openapi.project.ProjectManager"] = "com.intellij.openapi.project.ex.ProjectManagerEx"
    registrations.services["com.intellij.openapi.vfs.VirtualFileManager"] = "com.intellij.openapi.vfs.PlatformVirtualFileManager"
    registrations.services["com.intellij.openapi.fileTypes.FileTypeManager"] = "com.intellij.openapi.fileTypes.impl.FileTypeManagerImpl"
    registrations.services["com.intellij.openapi.fileEditor.FileDocumentManager"] = "com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl"
    registrations.services["com.intellij.openapi.ui.messages.MessagesService"] = "com.intellij.ui.messages.MessagesServiceImpl"
  }

  private val lock = ReentrantReadWriteLock()
  private val writeListeners = mutableListOf<ApplicationListener>()
  private val exited = CountDownLatch(1)
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "ApplicationImpl pooled thread").apply { isDaemon = true } }

  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  /**
   * Fixed at true here, however the program is launched; in the platform it tells whether the IDE
   * runs without a UI.
   */
  val isHeadlessEnvironment: Boolean get() = true

  /**
   * Fixed at false here; in the platform it is true when the code runs under the test framework.
   */
  val isUnitTestMode: Boolean get() = false

  val isReadAccessAllowed: Boolean get() = isDispatchThread || lock.readHoldCount > 0 || lock.isWriteLockedByCurrentThread

  val isWriteAccessAllowed: Boolean get() = lock.isWriteLockedByCurrentThread

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) return runnable.run()
    try {
      EventQueue.invokeAndWait(runnable)
    }
    catch (e: InvocationTargetException) {
      throw e.cause ?: e
    }
  }

  fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }

  fun assertReadAccessAllowed() = check(isReadAccessAllowed) { "Read access is allowed from inside read-action only" }

  fun assertWriteAccessAllowed() = check(isWriteAccessAllowed) { "Write access is allowed inside write-action only" }

  fun runReadAction(action: Runnable) = lock.read { action.run() }

  fun <T> runReadAction(computation: Computable<T>): T = lock.read { computation.compute() }

  fun runWriteAction(action: Runnable) = runWriteAction(Computable { action.run() })

  fun <T> runWriteAction(computation: Computable<T>): T {
    if (lock.isWriteLockedByCurrentThread) return computation.compute()
    check(lock.readHoldCount == 0) { "A write action cannot start inside a read action" }
    val listeners = synchronized(writeListeners) { writeListeners.toList() }
    listeners.forEach { it.beforeWriteActionStart(computation) }
    try {
      return lock.write {
        listeners.forEach { it.writeActionStarted(computation) }
        try {
          computation.compute()
        }
        finally {
          listeners.forEach { it.writeActionFinished(computation) }
        }
      }
    }
    finally {
      listeners.forEach { it.afterWriteActionFinished(computation) }
    }
  }

  fun addApplicationListener(listener: ApplicationListener, parent: Disposable) {
    synchronized(writeListeners) { writeListeners.add(listener) }
    Disposer.register(parent) { synchronized(writeListeners) { writeListeners.remove(listener) } }
  }

  fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)

  fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = pool.submit(action)

  /** Tells the listeners that the application closes, disposes it and lets [waitForExit] return. */
  @JvmOverloads
  fun exit(force: Boolean = false, exitConfirmed: Boolean = true, restart: Boolean = false) {
    // The force, exitConfirmed and restart arguments are ignored here; in the platform, restart
    // starts the IDE again after it exits.
    if (exited.count == 0L) return
    try {
      messageBus.syncPublisher(AppLifecycleListener.TOPIC).appClosing()
      ComponentStore.save()
      Disposer.dispose(this)
    }
    finally {
      exited.countDown()
    }
  }

  fun waitForExit() = exited.await()

  override fun dispose() {
    coroutineScope.cancel()
    super.dispose()
    pool.shutdownNow()
  }
}
