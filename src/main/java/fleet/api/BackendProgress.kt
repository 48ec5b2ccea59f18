/*
 * Serializable snapshot of a backend task's progress: texts, state, pause and cancel flags, and an
 * optional fraction.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * Because progressOutputId defaults to null, input being decoded may leave it out.
 */
@Serializable
data class BackendProgress(
  val id: BackendProgressId,
  val title: String,
  val message: String,
  val details: String,
  val state: BackendProgressState,
  val canBePaused: Boolean,
  val cancellable: Boolean,
  val fraction: Double?,
  val progressOutputId: BuildProgressId? = null,
)
