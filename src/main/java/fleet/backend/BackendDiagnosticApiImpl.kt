package fleet.backend

import com.intellij.openapi.application.PathManager
import fleet.api.BackendDiagnosticApi
import fleet.api.BackendRestartNeeded
import java.nio.file.Paths
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Hands the backend's logged errors to the workspace, and invalidates the platform's caches on request. */
class BackendDiagnosticApiImpl : BackendDiagnosticApi {
  override suspend fun subscribeToBackendExceptions(): Flow<String>? = exceptions

  override suspend fun invalidateCaches(): BackendRestartNeeded? {
    // the caches are rebuilt on the next start, so the backend must restart
    Paths.get(PathManager.getSystemPath(), "caches").toFile().deleteRecursively()
    return BackendRestartNeeded
  }

  companion object {
    private val exceptions = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 100, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Every error logged from now on, with its exception's stack trace, goes to the subscribers. */
    fun init() {
      LogManager.getLogManager().getLogger("").addHandler(object : Handler() {
        override fun publish(record: LogRecord) {
          if (record.level.intValue() < Level.SEVERE.intValue()) return
          val thrown = record.thrown?.stackTraceToString()
          exceptions.tryEmit(listOfNotNull(record.message, thrown).joinToString("\n"))
        }

        override fun flush() {}

        override fun close() {}
      })
    }
  }
}
