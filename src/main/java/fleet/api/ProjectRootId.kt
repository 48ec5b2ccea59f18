/*
 * Wraps a UID as an identifier that ProjectRootIdSerializer serializes instead of generated code.
 */
package fleet.api

import fleet.util.UID

import kotlinx.serialization.Serializable

/**
 * Equality and hashing depend only on the uid.
 */
@Serializable(with = ProjectRootIdSerializer::class)
data class ProjectRootId(
    val uid: UID,
)
