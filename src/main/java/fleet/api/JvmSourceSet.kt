/*
 * Serializable pairing of a JVM source set id with its source roots.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * The id field is encoded through JvmSourceSetIdSerializer.
 */
@Serializable
data class JvmSourceSet(
  @Serializable(with = JvmSourceSetIdSerializer::class)
  val id: JvmSourceSetId,
  val sourceRoots: List<JvmSourceRoot>,
)
