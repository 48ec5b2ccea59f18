/*
 * Carries one file's boolean flags, all false by default, with the required length and
 * lastModified values.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * Because of their defaults, the flag fields may be absent from serialized input, but length and
 * lastModified must be present.
 */
@Serializable
data class FileAttributes(
    val isDirectory: Boolean = false,
    val isSpecial: Boolean = false,
    val isReadonly: Boolean = false,
    val isSymlink: Boolean = false,
    val isHidden: Boolean = false,
    val caseSensitivity: Boolean = false,
    val length: Long,
    val lastModified: Long
)
