/*
 * Carries a Ktor HttpClientEngine inside a CoroutineContext, so coroutines can fetch it with
 * `coroutineContext[HttpEngineApi]`.
 */
package fleet.net

import io.ktor.client.engine.HttpClientEngine
import kotlin.coroutines.CoroutineContext

data class HttpEngineApi(val httpClientEngine: HttpClientEngine) : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*>
    get() = Companion

  /**
   * The companion is the lookup key; `key` returns it, so adding another HttpEngineApi replaces
   * the existing one.
   */
  companion object : CoroutineContext.Key<HttpEngineApi>
}
