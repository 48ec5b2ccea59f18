/*
 * Holds the process-wide current FleetConnection and tells registered listeners each time it is
 * replaced, starting from a placeholder whose ApiService proxies fail on every call. Helpers run
 * work in a connection's coroutine scope, either launched in the background or blocking the
 * calling thread. The blocking path watches the global progress indicator and rethrows coroutine
 * cancellation as ProcessCanceledException. Listeners added through onConnectionChange are removed
 * when their lifetime ends.
 */
package fleet.backend.workspace

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import fleet.backend.FleetBackend
import fleet.rpc.FleetApi
import fleet.rpc.client.ApiService
import fleet.util.UID
import fleet.util.lifetimes.Lifetime
import fleet.util.lifetimes.LifetimeSource
import fleet.util.serialization.DataSerializer
import java.lang.reflect.Proxy
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.ContinuationInterceptor
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Creating a proxy succeeds, but every method call on it throws IllegalStateException, so use
 * before connecting fails at call time.
 */
val NO_API: ApiService = object : ApiService {
  override fun <T : FleetApi> proxy(klass: KClass<T>, route: UID): T {
    @Suppress("UNCHECKED_CAST")
    return Proxy.newProxyInstance(klass.java.classLoader, arrayOf(klass.java)) { _, _, _ ->
      error("ApiService is not connected")
    } as T
  }
}

private val listeners = CopyOnWriteArrayList<(FleetConnection) -> Unit>()

@Volatile
var globalFleetConnection = FleetConnection(LifetimeSource(), EmptyTopology, FleetBackend.initialHostId, NO_API)
  set(value) {
    // The field is set before listeners run, so a listener that reads globalFleetConnection sees
    // the new value.
    field = value
    // Listeners run on the setting thread in registration order; the copy-on-write list lets one
    // unregister during this loop.
    for (listener in listeners) listener(value)
  }

var dataSerializers: Array<DataSerializer<*, *>>? =
  null

fun FleetConnection.launch(block: suspend CoroutineScope.(FleetConnection) -> Unit): Job {
  // Captured because inside the launch lambda `this` is the CoroutineScope, not the connection.
  val connection = this
  return scope.launch { block(connection) }
}

// Polls the indicator until it is cancelled, then lets it throw its cancellation.
private fun CoroutineScope.watch(indicator: ProgressIndicator): Job =
  launch(Dispatchers.IO) {
    while (!indicator.isCanceled) {
      // The indicator is polled every 10 ms on the IO dispatcher.
      delay(10)
    }
    indicator.checkCanceled()
    error("A cancelled indicator must throw PCE")
  }

private inline fun <T> CoroutineScope.checkingCanceled(indicator: ProgressIndicator? = ProgressManager.getGlobalProgressIndicator(), block: () -> T): T {
  // With no indicator the block runs directly and no watcher starts; otherwise the watcher is
  // cancelled once the block returns.
  return watch(indicator ?: return block()).let { job ->
    block().also {
      job.cancel()
    }
  }
}

/**
 * The opt-in is needed to use CoroutineDispatcher as a context key below.
 */
@OptIn(ExperimentalStdlibApi::class)
fun <T> FleetConnection.runBlocking(block: suspend CoroutineScope.(FleetConnection) -> T): T {
  val connection = this
  try {
    // Keeps the connection's context but drops its dispatcher so the current thread runs the loop.
    return kotlinx.coroutines.runBlocking(
      scope.coroutineContext.minusKey(ContinuationInterceptor).minusKey(CoroutineDispatcher)
    ) {
      checkingCanceled(indicator = ProgressManager.getGlobalProgressIndicator()) {
        block(connection)
      }
    }
  }
  catch (e: CancellationException) {
    // IntelliJ callers see the platform's cancellation type instead of the coroutine one.
    throw ProcessCanceledException(e)
  }
}

/** [FleetConnection.launch] in the form its callers use: the connection as the first argument. */
@JvmName("launchOn")
fun launch(fleetConnection: FleetConnection, block: suspend CoroutineScope.(FleetConnection) -> Unit): Job = fleetConnection.launch(block)

/** [FleetConnection.runBlocking] in the form its callers use: the connection as the first argument. */
@JvmName("runBlockingOn")
fun <T> runBlocking(fleetConnection: FleetConnection, block: suspend CoroutineScope.(FleetConnection) -> T): T = fleetConnection.runBlocking(block)

fun <T : Any> connectionChangeAware(lifetime: Lifetime, builder: (FleetConnection) -> T): ReadOnlyProperty<Any, T> =
  ConnectionChangeAware(lifetime, builder)

internal fun onConnectionChange(lifetime: Lifetime, listener: (FleetConnection) -> Unit) {
  listeners.add(listener)
  // Adding the same lambda twice registers it twice; each lifetime end removes only one copy.
  lifetime.add {
    listeners.remove(listener)
  }
}
