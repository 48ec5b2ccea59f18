/*
 * Wraps one directory listing against an FsApi, returning only the names of its entries.
 */
package fleet.backend.fs

import com.intellij.util.ArrayUtil
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.listDirectoryOrNull

private class ListDirectoryLambda(private val fileAddress: FileAddress) {
  suspend operator fun invoke(fsd: FsApi): Array<String> {
    // A null listing yields an empty array, which callers cannot tell apart from an empty
    // directory.
    return fsd.listDirectoryOrNull(fileAddress.path, false)?.map { it.name }?.toTypedArray() ?: ArrayUtil.EMPTY_STRING_ARRAY
  }
}
