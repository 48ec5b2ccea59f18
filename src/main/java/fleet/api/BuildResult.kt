/*
 * Serializable sealed build outcome with exactly two singleton cases, success and failure.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
sealed class BuildResult {

    @Serializable
    object Success : BuildResult()

    @Serializable
    object Failure : BuildResult()
}
