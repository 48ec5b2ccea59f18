package fleet.util.logging

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

/**
 * Log levels per logger, read from JSON files, for example
 * `{"refreshTimeout": 30, "loggers": [{"loggerName": "fleet.rpc", "default": "DEBUG", "perTarget": {"client": "TRACE"}}]}`.
 * [refreshTimeout] is in seconds.
 */
@Serializable
data class FleetLogConfiguration(
  val refreshTimeout: Int? = null,
  val loggers: List<Logger> = emptyList(),
) {
  @Serializable
  data class Logger(val loggerName: String, val default: Level? = null, val perTarget: Map<String, Level> = emptyMap())

  /**
   * A lower [intValue] logs more.
   */
  enum class Level(val intValue: Int) { TRACE(5000), DEBUG(10000), INFO(20000), WARN(30000), ERROR(40000) }

  companion object {
    /**
     * System property naming the configuration files, separated by the path separator.
     */
    const val FILES_PROPERTY = "fleet.log.config"

    private val logger = KLoggers.logger(FleetLogConfiguration::class)
    private val json = Json { ignoreUnknownKeys = true }

    val filesList: List<Path>
      get() = System.getProperty(FILES_PROPERTY).orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }.map { Path.of(it) }

    /**
     * The existing files of [filesList] joined, later files overriding earlier ones logger by
     * logger; null when none can be read. A file that does not parse is skipped.
     */
    fun fetchFromFiles(): FleetLogConfiguration? =
      filesList.filter { it.isRegularFile() }.mapNotNull { file ->
        try {
          json.decodeFromString(serializer(), file.readText())
        }
        catch (e: Exception) {
          logger.warn(e, "Couldn't read log configuration $file")
          null
        }
      }.reduceOrNull { earlier, later ->
        FleetLogConfiguration(later.refreshTimeout ?: earlier.refreshTimeout,
                              (earlier.loggers + later.loggers).associateBy { it.loggerName }.values.toList())
      }
  }
}
