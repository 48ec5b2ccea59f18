/*
 * Supplies a sealed-class serializer for CompletionItem, built by hand from its three subtypes.
 * The file-level opt-in is needed because SealedClassSerializer is marked as internal
 * serialization API.
 */
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package fleet.protocol.code.completion

import kotlinx.serialization.SealedClassSerializer

/**
 * Builds the polymorphic serializer covering every CompletionItem subtype.
 */
internal object CompletionItemCachedSerializerDelegate : () -> SealedClassSerializer<CompletionItem> {
  /**
   * Each call builds a new serializer. The subclasses and subclassSerializers arrays are matched
   * by position, so a new subtype must be added to both arrays at the same index.
   */
  override fun invoke(): SealedClassSerializer<CompletionItem> =
    SealedClassSerializer(
      serialName = "fleet.protocol.code.completion.CompletionItem",
      baseClass = CompletionItem::class,
      subclasses = arrayOf(CompletionItem.Basic::class, CompletionItem.DeclarativeInsert::class, CompletionItem.Snippet::class),
      subclassSerializers = arrayOf(
        CompletionItem.Basic.serializer(),
        CompletionItem.DeclarativeInsert.serializer(),
        CompletionItem.Snippet.serializer(),
      )
    )
}
