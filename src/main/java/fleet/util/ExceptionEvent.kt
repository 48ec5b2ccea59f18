/*
 * Serializable record carrying a wrapped throwable plus optional log message, frontend id and
 * component name, which default to null.
 */
package fleet.util

import kotlinx.serialization.Serializable

@Serializable
data class ExceptionEvent(val exception: ThrowableHolder, val logMessage: String?, val frontendId: UID? = null, val readableComponentName: String? = null)
