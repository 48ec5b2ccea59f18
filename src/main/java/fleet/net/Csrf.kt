package fleet.net

import kotlin.coroutines.CoroutineContext

/**
 * The CSRF token of an embedded server, carried in the coroutine context (see withCSRFSecret).
 */
interface Csrf : CoroutineContext.Element {
  val token: String

  override val key: CoroutineContext.Key<*>
    get() = Csrf

  companion object : CoroutineContext.Key<Csrf>
}
