/*
 * Deletes the path by passing the recursive flag straight to the IntelliJ delete extension.
 */
package fleet.backend.fs

import com.intellij.util.io.delete

import fleet.api.ProtocolPath

internal class DeleteAction(private val path: ProtocolPath, private val recursive: Boolean) : () -> Unit {
  override fun invoke() {
    path.toNio().delete(recursive)
  }
}
