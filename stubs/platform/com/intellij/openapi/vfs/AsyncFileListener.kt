// Stands in for the IDE platform: a listener of the virtual file system's changes: asked with the events before a change, it hands
// back what to run before and after the change is made.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface AsyncFileListener {
  fun prepareChange(events: List<VFileEvent>): ChangeApplier?

  interface ChangeApplier {
    fun beforeVfsChange() {}

    fun afterVfsChange() {}
  }
}
