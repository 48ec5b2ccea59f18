// Stands in for the IDE platform: where a file watcher reports the paths that changed and the roots it cannot watch.
package com.intellij.openapi.vfs.local

interface FileWatcherNotificationSink {
  fun notifyManualWatchRoots(watcher: PluggableFileWatcher, roots: Collection<String>)

  fun notifyDirtyPath(path: String)

  fun notifyDirtyDirectory(path: String)

  fun notifyPathCreatedOrDeleted(path: String)

  fun notifyDirtyPathRecursive(path: String)
}
