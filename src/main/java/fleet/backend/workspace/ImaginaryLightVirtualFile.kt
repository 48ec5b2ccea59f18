package fleet.backend.workspace

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.testFramework.LightVirtualFile
import fleet.api.FileAddress
import fleet.api.name

/** The in-memory file of a document that has no file on any host, named after its [fileAddress]. */
class ImaginaryLightVirtualFile(val fileAddress: FileAddress, fileType: FileType, text: CharSequence) :
  LightVirtualFile(fileAddress.name, fileType, text) {
  var language: Language? = null
}
