/*
 * Resolves the path to its real on-disk form, following symlinks; a missing path fails.
 */
package fleet.backend.fs

import fleet.api.ProtocolPath

internal class CanonicalizePathAction(private val path: ProtocolPath) : () -> ProtocolPath {
  override fun invoke(): ProtocolPath = path.toNio().toRealPath().let(NioFsApi::toProtocolPath)
}
