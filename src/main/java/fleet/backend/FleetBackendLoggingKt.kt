/*
 * Reads the log configuration from files, turns its TRACE and DEBUG logger levels into
 * DebugLogManager categories that are applied and saved, and, given a positive refresh timeout,
 * re-reads the files on a fixed-delay schedule. Each poll compares the fresh configuration with
 * the one in use; a change cancels the schedule and restarts the cycle with the new configuration,
 * while a missing configuration only stops polling.
 */
package fleet.backend

import com.intellij.diagnostic.DebugLogManager
import com.intellij.diagnostic.DebugLogManager.DebugLogLevel
import com.intellij.util.concurrency.AppExecutorUtil
import fleet.util.logging.FleetLogConfiguration
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

fun configureFleetLogging() {
  val configuration = FleetLogConfiguration.fetchFromFiles() ?: return
  configureDynamicallyAndWatch(configuration)
}

private fun configureDynamicallyAndWatch(config: FleetLogConfiguration) {
  System.err.println("Loaded logback configuration from:" + FleetLogConfiguration.filesList.joinToString("") {
    "\n\t$it"
  })
  applyLoggers(config)
  val refreshTimeout = config.refreshTimeout ?: return
  // A zero or negative timeout disables watching.
  if(refreshTimeout <= 0) return
  // A one-element holder lets the scheduled task reach its own Future, which is stored only after
  // scheduling returns.
  val futures: Array<Future<*>?> = arrayOfNulls(1)
  futures[0] = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
      {
          refreshIfChanged(config, futures)
      }, refreshTimeout.toLong(), refreshTimeout.toLong(), TimeUnit.SECONDS
  )
}

private fun applyLoggers(config: FleetLogConfiguration) {
  val categories = config.loggers.mapNotNull { entry ->
      val minPerTarget = entry.perTarget.values.minByOrNull { level -> level.intValue }
      val level = minPerTarget ?: entry.default ?: return@mapNotNull null
      // Levels other than TRACE or DEBUG produce no category.
      val debugLogLevel = level.toDebugLogLevel() ?: return@mapNotNull null
      DebugLogManager.Category(entry.loggerName, debugLogLevel)
  }

  System.err.println("Applying new dynamic config $config")
  System.err.println("Applying categories $categories")

  val manager = DebugLogManager.getInstance()
  manager.applyCategories(categories)
  manager.saveCategories(categories)
}

private fun FleetLogConfiguration.Level?.toDebugLogLevel(): DebugLogLevel? = when (this) {
  FleetLogConfiguration.Level.TRACE -> DebugLogLevel.TRACE
  FleetLogConfiguration.Level.DEBUG -> DebugLogLevel.DEBUG
  else -> null
}

// Stops the current watch and reapplies the configuration once the files change.
private fun refreshIfChanged(configuration: FleetLogConfiguration, futures: Array<Future<*>?>) {
  val currentConfiguration = FleetLogConfiguration.fetchFromFiles()

  if (currentConfiguration == configuration) {
    return
  }

  // Passing false avoids interrupting this very task, which is the running poll.
  futures[0]!!.cancel(false)

  if (currentConfiguration == null) {
    return
  }

  configureDynamicallyAndWatch(currentConfiguration)
}
