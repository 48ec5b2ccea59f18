/*
 * Lazily creates one logger, tagged with the watcher class, for this package file.
 */
package fleet.backend.fs

import com.intellij.openapi.diagnostic.Logger

private val logger: Logger by lazy { Logger.getInstance(FSDFileWatcher::class.java) }
