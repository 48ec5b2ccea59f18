/*
 * Tells whether two protocol paths locate the same file by calling Files.isSameFile on their NIO
 * forms.
 */
package fleet.backend.fs

import fleet.api.ProtocolPath

import java.nio.file.Files

internal class SameFileAction(private val source: ProtocolPath, private val target: ProtocolPath) : () -> Boolean {
  /**
   * Equal paths give true without touching the disk. Otherwise both files are looked up, and an
   * IOException can propagate.
   */
  override fun invoke(): Boolean =
    Files.isSameFile(source.toNio(), target.toNio())
}
