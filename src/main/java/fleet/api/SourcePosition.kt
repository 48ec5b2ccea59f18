/*
 * A serializable location in a file, made of a file descriptor and an offset.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class SourcePosition(override val file: FileDescriptor,
                          val offset: Long) : LocationInFile {
  /**
   * Wraps a raw address in FileDescriptor.Address before storing it.
   */
  constructor(fileAddress: FileAddress, offset: Long) : this(FileDescriptor.Address(fileAddress), offset)
}
