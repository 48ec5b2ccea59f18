package fleet.backend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.ShutDownTracker
import com.intellij.util.ReflectionUtil
import fleet.backend.workspace.BackendWorkspaceManager
import fleet.util.shutdownWithTimeout
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread

fun initializeShutdownProcess() {
  try {
    val shutDownTracker = ShutDownTracker.getInstance()
    val threadField = ReflectionUtil.findField(ShutDownTracker::class.java, Thread::class.java, "myThread")
    val intellijShutdownHooksThread = (threadField.get(shutDownTracker) as Thread)
    val shutdownTasksField = ReflectionUtil.findField(
      ShutDownTracker::class.java, ConcurrentLinkedDeque::class.java, "myShutdownTasks")
    @Suppress("UNCHECKED_CAST")
    val intellijShutdownTasks = (shutdownTasksField.get(shutDownTracker) as ConcurrentLinkedDeque<Runnable>)

    // From this point onwards, we do not want idea to shut down by itself, we want to control it
    Runtime.getRuntime().removeShutdownHook(intellijShutdownHooksThread)

    // Created unstarted because addShutdownHook rejects a thread that is already running; the JVM
    // starts it at exit.
    Runtime.getRuntime().addShutdownHook(thread(name = "Fleet Backend Shutdown", start = false) {
      runBlocking {
        shutdownWithTimeout("Fleet Backend Shutdown", timeoutMs = 120_000) {
          // Workspaces shut down first, while the application is still running; the whole sequence
          // is capped at 120 seconds.
          shutdown(BackendWorkspaceManager)

          shutdown("IntelliJ Application", timeoutMs = 3_000) {
            invokeAndWait {
              System.setProperty("idea.test.guimode", "true")
              ApplicationManager.getApplication().exit(true, true, false)
            }
          }

          shutdown("Waiting for channels to close", timeoutMs = 100) {
            // short delay so that channels closing by themselves get a chance to do so
            delay(50)
          }

          shutdown("IntelliJ Shutdown Hooks") {
            // starts the IntelliJ shutdown hooks thread and waits until the added task has run
            val intellijShutdownHooksDone = CompletableDeferred<Unit>()
            intellijShutdownTasks.addFirst(Runnable { intellijShutdownHooksDone.complete(Unit) })
            // Once removed, this hook is no longer started by the JVM, so it runs only here; a
            // Thread can be started only once.
            intellijShutdownHooksThread.start()
            intellijShutdownHooksDone.await()
          }
        }
      }
    })
  }
  catch (t: Throwable) {
    // If a reflection lookup fails, removeShutdownHook is never reached, so IntelliJ's own hook
    // stays registered.
    val logger = FleetBackendLifecycle.logger
    if (logger.isErrorEnabled) {
      logger.error(t, "Cannot set up shutdown process")
    }
  }
}
