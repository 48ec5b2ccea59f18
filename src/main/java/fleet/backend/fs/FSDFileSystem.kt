package fleet.backend.fs

import fleet.api.FileAttributes
import fleet.api.FileInfo

fun FSDVirtualFile.fileInfo(): FileInfo =
  FileInfo(name, this is FSDVirtualDirectory, toFileAttributes())

/**
 * Only the directory flag reflects the file; the rest are false or zero.
 */
internal fun FSDVirtualFile.toFileAttributes() =
  FileAttributes(
    this is FSDVirtualDirectory,
    false, false, false, false, false,
    0L, 0L,
  )
