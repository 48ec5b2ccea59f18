/*
 * Wraps convertVirtualFilePathToPathOnRemote as a singleton String-to-CharSequence function,
 * usable wherever a lambda is expected.
 */
package fleet.backend.execution

import fleet.backend.fs.convertVirtualFilePathToPathOnRemote

internal object CommandLinePathConverter : (String) -> CharSequence {
  override fun invoke(it: String): CharSequence {
    return convertVirtualFilePathToPathOnRemote(it)
  }
}
