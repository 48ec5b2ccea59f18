// Stands in for the IDE platform: a file watcher plugged in at com.intellij.vfs.local.pluggableFileWatcher: the local file system
// hands it its watch roots, and it tells the notification sink which paths changed.
package com.intellij.openapi.vfs.local

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.newvfs.ManagingFS

abstract class PluggableFileWatcher {
  abstract fun initialize(managingFS: ManagingFS, notificationSink: FileWatcherNotificationSink)

  abstract fun dispose()

  abstract fun isOperational(): Boolean

  abstract fun isSettingRoots(): Boolean

  abstract fun setWatchRoots(recursive: List<String>, flat: List<String>)

  abstract fun startup()

  abstract fun shutdown()

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PluggableFileWatcher> = ExtensionPointName.create("com.intellij.vfs.local.pluggableFileWatcher")
  }
}
