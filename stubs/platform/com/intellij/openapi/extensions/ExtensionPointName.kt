// Stands in for the IDE platform: the name of an application-level extension point, through which its extensions are read.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException

class ExtensionPointName<T : Any>(val name: String) {
  val point: ExtensionPoint<T> get() = ApplicationManager.getApplication().extensionArea.getExtensionPoint(name)

  val extensionList: List<T> get() = point.extensionList

  val extensions: List<T> get() = extensionList

  /** Runs [consumer] on each extension; a failure of one is logged and the others still run. */
  fun forEachExtensionSafe(consumer: (T) -> Unit) {
    for (extension in extensionList) {
      try {
        consumer(extension)
      }
      catch (e: ProcessCanceledException) {
        throw e
      }
      catch (e: Throwable) {
        Logger.getInstance(ExtensionPointName::class.java).error("Extension $extension of $name failed", e)
      }
    }
  }

  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }

  /** The first extension that [predicate] accepts; an extension that fails is logged and skipped. */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull { extension ->
    try {
      predicate(extension)
    }
    catch (e: ProcessCanceledException) {
      throw e
    }
    catch (e: Throwable) {
      Logger.getInstance(ExtensionPointName::class.java).error("Extension $extension of $name failed", e)
      false
    }
  }
}
