package fleet.protocol.code.completion

import kotlinx.serialization.Serializable

/**
 * Defines the different types of tags that can be associated with a [CompletionItem].
 */
@Serializable
enum class CompletionItemTag {
  /**
   * Serialized by constant name, so renaming this constant changes the wire value.
   */
  Deprecated
}
