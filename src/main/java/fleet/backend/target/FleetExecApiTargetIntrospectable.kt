/*
 * Answers environment introspection requests for a Fleet host by launching coroutines on the
 * global Fleet connection and handing their results back through CompletableFutures. Environment
 * variables are read from the host's fsd info, while scripts are split on spaces and run through
 * the host's ExecApi, returning stdout. Failures reach the future from each coroutine's completion
 * handler.
 */
package fleet.backend.target

import com.intellij.execution.ExecutionException
import com.intellij.execution.target.LanguageRuntimeType
import fleet.api.ExecApi
import fleet.api.HostId
import fleet.api.execute
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.launch
import fleet.util.logging.KLoggers
import java.util.concurrent.CompletableFuture

internal class FleetExecApiTargetIntrospectable(val hostId: HostId) : LanguageRuntimeType.Introspectable(){
  override fun promiseEnvironmentVariable(varName: String): CompletableFuture<String?> {
    val future = CompletableFuture<String?>()
    launch(globalFleetConnection) { connection ->
      val fsdInfo = connection.waitForFsdInfo(hostId)
      // Completes with null when the variable is absent from the environment map.
      future.complete(fsdInfo.environment[varName])
    }.invokeOnCompletion { cause ->
      if (cause != null) {
        // Only a failed or cancelled coroutine reaches here, since success already completed the
        // future inside the block.
        future.completeExceptionally(cause)
      }
    }
    return future
  }

  override fun promiseExecuteScript(script: String): CompletableFuture<String?> {
    val future = CompletableFuture<String?>()
    launch(globalFleetConnection) { connection ->
      if (script.contains("\"")) {
        TODO("arguments with quotes are not yet supported")
      }
      // The split is plain: "java -version" gives exe "java" and args ["-version"], and doubled
      // spaces yield empty arguments.
      val (exe, args) = script.split(" ").let {
        it[0] to it.drop(1)
      }
      val execApi: ExecApi = connection.waitForServiceWithTimeout(ExecApi::class, hostId)
      val (stdout, _) = execApi.execute(exe, args)
      future.complete(stdout)
    }.invokeOnCompletion { cause ->
      if(cause == null) {}
      else{
        when(script) {
          "java -version" -> {
            logger.warn(cause){ "Script failed: $script" }
            // A failing "java -version" completes with null instead of failing the introspection
            future.complete(null)
          }
          else -> {
            logger.error(cause){ "Script failed: $script" }
            future.completeExceptionally(ExecutionException("Environment introspection failed for '$script'", cause))
          }
        }
      }

    }
    return future
  }

  override fun shutdown() = Unit

  companion object {
    private val logger = KLoggers.logger(FleetExecApiTargetIntrospectable::class)
  }
}
