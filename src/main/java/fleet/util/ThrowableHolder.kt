package fleet.util

import kotlinx.serialization.Serializable

/**
 * A throwable as it travels: its class name, message and printed stack trace.
 */
@Serializable
data class ThrowableHolder(val className: String, val message: String?, val stackTrace: String)
