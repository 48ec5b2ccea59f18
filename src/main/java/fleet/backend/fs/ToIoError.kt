package fleet.backend.fs

import fleet.api.IOError
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException

internal object ToIoError : (Throwable) -> IOError {
  /**
   * The file-system exceptions map to their own errors (which unwrap() turns back into them); any other throwable
   * maps to Other, whose toString keeps the class name with the message.
   */
  override fun invoke(it: Throwable): IOError = when (it) {
    is NoSuchFileException -> IOError.FileNotFound(it.toString())
    is FileAlreadyExistsException -> IOError.FileAlreadyExists(it.toString())
    is DirectoryNotEmptyException -> IOError.DirectoryNotEmpty(it.toString())
    is NotDirectoryException -> IOError.NotDirectory(it.toString())
    is AccessDeniedException -> IOError.PermissionDenied(it.toString())
    else -> IOError.Other(it.toString())
  }
}
