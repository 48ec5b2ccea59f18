/*
 * Serializable value describing a JVM project: its root id, display name and source sets.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates a serializer covering all three constructor
 * properties.
 */
@Serializable
data class JvmProject(
  val id: ProjectRootId,
  val displayName: String,
  val sourceSets: List<JvmSourceSet>
)
