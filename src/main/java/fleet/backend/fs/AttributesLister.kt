/*
 * Fills the caller-supplied map with attributes for each entry of one directory, read through
 * FsApi and converted by FSDFileSystem.convertAttributes. Symlinks get a second lookup of their
 * target, and a null result becomes BROKEN_SYMLINK. An IOException or InvalidPathException on an
 * entry stores null and logs at debug level. The same map instance is returned, untouched if
 * listing fails.
 */
package fleet.backend.fs

import com.intellij.openapi.util.io.FileAttributes

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.fileAttributesOrNull
import fleet.api.listDirectoryOrNull

import java.io.IOException
import java.nio.file.InvalidPathException

internal class AttributesLister(private val dirAddress: FileAddress,
                                private val map: MutableMap<String, FileAttributes?>,
                                private val fs: FSDFileSystem) {
  suspend operator fun invoke(api: FsApi): Map<String, FileAttributes?> {
    // A null listing returns the map as given, with no entries added.
    val filesInDir = api.listDirectoryOrNull(dirAddress.path, true)
                     ?: return map
    filesInDir.forEach { fd ->
      val fa: FileAttributes? = try {
        // This branch also takes entries with null attributes, which are stored as null.
        if (fd.attributes?.isSymlink != true) {
          fd.attributes?.let { fs.convertAttributes(it) }
        }
        else {
          // if it is a symlink, then try to read attributes
          // we have to do the separate call because info.attributes?.isSymlink can be still true (e.g. if the link is broken)
          val a = api.fileAttributesOrNull(dirAddress.path.child(fd.name), true)
          a?.let { fs.convertAttributes(it) } ?: FileAttributes.BROKEN_SYMLINK
        }
      } catch (e: IOException) {
        if (FSDFileSystem.logger.isDebugEnabled) {
          FSDFileSystem.logger.debug(e, "Cannot get attributes for file " + dirAddress.path.child(fd.name))
        }
        null
      } catch (e: InvalidPathException) {
        if (FSDFileSystem.logger.isDebugEnabled) {
          FSDFileSystem.logger.debug(e, "Cannot get attributes for file " + dirAddress.path.child(fd.name))
        }
        null
      }
      // An existing key with the same name is overwritten.
      map[fd.name] = fa
    }
    return map
  }
}
