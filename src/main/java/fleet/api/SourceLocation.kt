package fleet.api

import andel.text.TextRange
import andel.text.TextRangeSerializer
import kotlinx.serialization.Serializable

/**
 * Both ranges go through TextRangeSerializer; a missing scopeRange decodes as null.
 */
@Serializable
/**
 * Represents a location in source code.
 */
data class SourceLocation(
  override val file: FileDescriptor,
  @Serializable(with = TextRangeSerializer::class)
  /**
   * Range of the target entity in the file.
   */
  val targetRange: TextRange,
  /**
   * Optional range of the enclosing scope of the entity.
   */
  @Serializable(with = TextRangeSerializer::class)
  val scopeRange: TextRange? = null,
) : LocationInFile {
  /**
   * Convenience constructor for callers holding only a FileAddress; it is wrapped as
   * FileDescriptor.Address, and scopeRange still defaults to null.
   */
  constructor(
    fileAddress: FileAddress,
    targetRange: TextRange,
    scopeRange: TextRange? = null,
  ) : this(
    file = FileDescriptor.Address(fileAddress),
    targetRange = targetRange,
    scopeRange = scopeRange
  )
}
