// Stands in for the IDE platform's start (the host's part): creates the application, reads plugin.xml, runs the
// named starter's premain and main, and keeps running until the application exits. Its console takes
// the host's commands (see HostCommands); any other line goes to the starter as an external command line.
// Start: java -cp <class path> host.Launcher [<starter id> <starter arguments>...]
package host

import com.intellij.diagnostic.LoadingState
import com.intellij.diagnostic.StartUpMeasurer
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ex.ProjectManagerEx
import kotlinx.coroutines.runBlocking
import java.nio.file.Paths
import kotlin.concurrent.thread
import kotlin.system.exitProcess

object Launcher {
  private const val LOG_FORMAT = "java.util.logging.SimpleFormatter.format"

  /** The descriptors of the language plugins that the host hands in. */
  val HOST_PLUGINS = listOf("host/plain/plugin.xml")

  @JvmStatic
  fun main(args: Array<String>) {
    if (System.getProperty(LOG_FORMAT) == null) System.setProperty(LOG_FORMAT, "%4\$s %3\$s: %5\$s%6\$s%n")
    val application = Application()
    ApplicationManager.setApplication(application)
    val loader = PluginDescriptorLoader(application)
    loader.loadAll()
    HOST_PLUGINS.forEach { loader.loadAll(descriptor = it) }
    StartUpMeasurer.setCurrentState(LoadingState.COMPONENTS_LOADED)

    val starter = args.firstOrNull()?.let { id ->
      val className = loader.starters[id] ?: run {
        System.err.println("No application starter with id $id")
        exitProcess(1)
      }
      application.instantiate(className) as? ApplicationStarter ?: run {
        System.err.println("Cannot create the application starter $className")
        exitProcess(1)
      }
    }
    starter?.premain(args.toList())
    starter?.main(args.toList())

    thread(name = "Host console", isDaemon = true) { console(starter) }
    application.waitForExit()
    exitProcess(0)
  }

  private fun console(starter: ApplicationStarter?) {
    while (true) {
      val line = readlnOrNull() ?: return
      val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
      if (words.isEmpty()) continue
      try {
        println(command(words, starter))
      }
      catch (e: Exception) {
        println("${words[0]} failed: $e")
      }
    }
  }

  private val HOST_COMMANDS = setOf("inspect", "fix", "undo", "settings", "toolwindow", "build", "runconfig")

  private fun command(words: List<String>, starter: ApplicationStarter?): String = when {
    words[0] == "open" && words.size == 2 ->
      ProjectManagerEx.getInstanceEx().openProject(Paths.get(words[1]))?.let { "Opened $it" } ?: "Cannot open ${words[1]}"
    words[0] in HOST_COMMANDS -> HostCommands.run(words) ?: "Usage: ${HostCommands.USAGE}"
    starter != null -> runBlocking { starter.processExternalCommandLine(words, System.getProperty("user.dir")) }.toString()
    else -> "Unknown command: ${words[0]} (commands: ${HostCommands.USAGE})"
  }
}
