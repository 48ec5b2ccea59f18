/*
 * Merges two event batches by appending the second list after the first.
 */
package fleet.backend.fs

import fleet.api.FsEvent

internal object FsEventListConcat : ((List<FsEvent>, List<FsEvent>) -> List<FsEvent>) {
  override fun invoke(a: List<FsEvent>, b: List<FsEvent>): List<FsEvent> {
    return a + b
  }

}
