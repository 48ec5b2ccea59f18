/*
 * Four strategy constants; none carry data, so only their identity and ordinal distinguish them.
 */
package fleet.backend.fs

internal enum class MissingFsdStrategy {
  Null,
  IOException,
  InvalidVirtualFileException,
  PropagateException
}
