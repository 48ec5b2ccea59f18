/*
 * Builds a polymorphic serializer for the sealed IOError hierarchy under the serial name
 * "fleet.api.IOError" on each invocation, and the file-level opt-in allows use of the internal
 * SealedClassSerializer constructor.
 */
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package fleet.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object IOErrorCachedSerializerDelegate : () -> KSerializer<Any> {
  /**
   * Classes and serializers are paired by array position, so both arrays need the same length and
   * order; the cast widens the result to Any.
   */
  @Suppress("UNCHECKED_CAST")
  override fun invoke(): KSerializer<Any> = SealedClassSerializer("fleet.api.IOError", IOError::class, arrayOf(
    IOError.DirectoryNotEmpty::class,
    IOError.FileAlreadyExists::class,
    IOError.FileHashMismatch::class,
    IOError.FileNotFound::class,
    IOError.NotDirectory::class,
    IOError.Other::class,
    IOError.PermissionDenied::class,
  ), arrayOf(
    IOError.DirectoryNotEmpty.serializer(),
    IOError.FileAlreadyExists.serializer(),
    IOError.FileHashMismatch.serializer(),
    IOError.FileNotFound.serializer(),
    IOError.NotDirectory.serializer(),
    IOError.Other.serializer(),
    IOError.PermissionDenied.serializer(),
  )) as KSerializer<Any>
}
