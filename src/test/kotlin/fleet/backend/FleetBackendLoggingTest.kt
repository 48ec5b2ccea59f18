/*
 * Checks that configureFleetLogging reads the JSON file named by the
 * FleetLogConfiguration.FILES_PROPERTY system property and enables TRACE for the logger listed
 * there. It captures the records that reach a handler added to the root java.util.logging logger.
 * The property and the handler are global, so both are removed in finally.
 */
package fleet.backend

import fleet.backend.project.TestProjects
import fleet.util.logging.FleetLogConfiguration
import fleet.util.logging.KLoggers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.io.path.writeText

class FleetBackendLoggingTest {
  @Test
  fun `a logger at TRACE in the log configuration writes its trace lines`(@TempDir dir: Path) {
    TestProjects.application()
    val config = dir.resolve("log.json").apply { writeText("""{"loggers": [{"loggerName": "fleet.test.traced", "default": "TRACE"}]}""") }
    val lines = mutableListOf<String>()
    val handler = object : Handler() {
      // Only records from the traced logger are kept, so output from other loggers cannot spoil
      // the exact list comparison.
      override fun publish(record: LogRecord) { if (record.loggerName == "fleet.test.traced") lines += record.message }
      override fun flush() {}
      override fun close() {}
    }
    // The property is set before configureFleetLogging runs, because it names the configuration
    // file to read.
    System.setProperty(FleetLogConfiguration.FILES_PROPERTY, config.toString())
    Logger.getLogger("").addHandler(handler)
    try {
      configureFleetLogging()
      System.gc()
      KLoggers.logger("fleet.test.traced").trace { "traced" }
      assertEquals(listOf("traced"), lines)
    }
    finally {
      Logger.getLogger("").removeHandler(handler)
      System.clearProperty(FleetLogConfiguration.FILES_PROPERTY)
    }
  }
}
