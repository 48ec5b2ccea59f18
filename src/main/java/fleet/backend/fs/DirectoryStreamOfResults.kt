package fleet.backend.fs

import java.nio.file.DirectoryStream
import java.nio.file.Path

/**
 * Serves an already built list, so iterating touches no filesystem.
 */
class DirectoryStreamOfResults(private val resultList: ArrayList<FsdNioPath>) : DirectoryStream<Path> {
  override fun iterator(): MutableIterator<Path> {
    @Suppress("UNCHECKED_CAST") //The elements are FsdNioPath instances, which are Paths
    return resultList.iterator()
  }

  /**
   * Nothing to release, since the entries already sit in memory.
   */
  override fun close() {
  }
}
