package fleet.api

import kotlinx.serialization.Serializable

/**
 * A source root of a JVM module.
 *
 * @property type whether this root is [Type.SOURCE] or [Type.RESOURCES]
 * @property root the address of the root directory
 */
@Serializable
data class JvmSourceRoot(val type: Type, val root: FileAddress) {

  /** The source root type */
  enum class Type {
    /**
     * Serialized by constant name, so renaming a constant changes the encoded form.
     */
    SOURCE,
    RESOURCES,
  }
}
