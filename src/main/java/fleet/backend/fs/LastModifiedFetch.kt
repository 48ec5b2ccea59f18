/*
 * Reads last-modified from the view's attributes, returning 0 when they are null.
 */
package fleet.backend.fs

class LastModifiedFetch(
  private val view: FSDFileSystemProvider.FSDFileAttributesView,
) : () -> Long {
  override fun invoke(): Long =
    view.attrs?.lastModified
    ?: 0L
}
