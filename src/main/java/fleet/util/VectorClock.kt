package fleet.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlin.coroutines.CoroutineContext

/**
 * A vector clock as it travels: the last seen counter of each replica; a missing replica counts as 0.
 */
@Serializable
data class CompressedVectorClock(val clock: Map<UID, Long>)

/**
 * The clock a replica keeps: the last seen counter of each replica; a missing replica counts as 0.
 */
data class VectorClock(val clock: Map<UID, Long>) {
  /**
   * Whether this clock has seen everything [other] has: no counter of [other] is ahead of this one's.
   */
  infix fun `super`(other: CompressedVectorClock): Boolean =
    other.clock.all { (replica, counter) -> (clock[replica] ?: 0L) >= counter }
}

/**
 * Marks calls made under it as carrying no causality (no clock).
 */
object WithoutCausalityContextElement : CoroutineContext.Element, CoroutineContext.Key<WithoutCausalityContextElement> {
  override val key: CoroutineContext.Key<*> get() = this
}

suspend fun <T> withoutCausality(body: suspend CoroutineScope.() -> T): T =
  withContext(WithoutCausalityContextElement, body)
