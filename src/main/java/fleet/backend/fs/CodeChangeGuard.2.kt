package fleet.backend.fs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import fleet.api.ProtocolPath
import fleet.backend.configurationStore.useExternalDotIdeaFlag
import java.util.WeakHashMap

/**
 * Weak keys let a cached answer go once its Document is no longer reachable.
 */
private val isGood = WeakHashMap<Document, Boolean>()

// True for .iml files and for project configuration entries under a .idea directory
public fun isIdeaConfigPath(path: ProtocolPath, directory: Boolean): Boolean {
  val last = path.components.lastOrNull() ?: return false
  if (last.endsWith(".iml")) return true

  val idx = path.components.lastIndexOf(".idea")
  if (idx == -1) return false
  // getOrNull returns null when .idea sits fewer than two components deep, so shallow paths skip
  // this check.
  if (path.components.getOrNull(idx - 2) == "external_build_system" && useExternalDotIdeaFlag)
    return true
  // Any directory at or below the last .idea component counts as config.
  if (directory) return true
  if (last == ".name") return true
  if (last.endsWith(".xml")) return true
  if (last.endsWith(".patch")) return true
  return false
}

public fun isIdeaConfigDocument(doc: Document): Boolean {
  isGood[doc]?.let { return it }

  val file = doc.findVirtualFile()

  // Documents not backed by an FSDVirtualFile are always treated as config
  val result = if (file is FSDVirtualFile) {
    file.extension in listOf("xml", "iml") && file.parent.name == ".idea"
  }
  else
    true

  return result.also { isGood[doc] = it }
}

public fun Document.findVirtualFile(): VirtualFile? = FileDocumentManager.getInstance().getFile(this)
