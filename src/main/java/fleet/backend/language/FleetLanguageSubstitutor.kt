/*
 * Answers platform language-substitution lookups from an in-memory map of file addresses to
 * languages, converting each virtual file to its address first; callers fill the map through
 * updateMapping and clearMapping.
 */
package fleet.backend.language

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.LanguageSubstitutor
import com.intellij.psi.LanguageSubstitutors
import fleet.api.FileAddress
import fleet.backend.fs.fileAddress

class FleetLanguageSubstitutor : LanguageSubstitutor() {
  private val mapping = HashMap<FileAddress, Language>()

  companion object {
    // Throws unless exactly one FleetLanguageSubstitutor is registered under Language.ANY.
    fun getInstance() = LanguageSubstitutors.getInstance().forKey(Language.ANY).filterIsInstance<FleetLanguageSubstitutor>().single()
  }

  override fun getLanguage(file: VirtualFile, project: Project): Language? {
    return mapping[file.fileAddress()]
  }

  fun getLanguage(file: FileAddress): Language? {
    return mapping[file]
  }

  fun clearMapping() {
    mapping.clear()
  }

  /**
   * Passing null removes the entry, so later lookups for that address return null.
   */
  fun updateMapping(fileAddress: FileAddress, language: Language?) {
    if (language != null) {
      mapping[fileAddress] = language
    }
    else {
      mapping.remove(fileAddress)
    }
  }
}
