/*
 * Finds the package of a directory. It resolves the directory's address to a virtual file and the
 * media type to a language, then picks the first open project whose content roots hold that file.
 * It then asks the registered package providers in order and returns the first non-null answer.
 */
package fleet.backend.project

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.psi.PsiManager
import com.intellij.psi.findDirectory
import fleet.api.FileAddress
import fleet.api.workspace.document.MediaType
import fleet.backend.fs.findVirtualFile
import fleet.backend.language.findLanguage
import fleet.backend.readAction
import fleet.protocol.code.packages.PackageApi

/** The package of a directory in an open project, as the first [PackageProvider] for the media type's language names it. */
class FleetPackageApi : PackageApi {
  override suspend fun findPackageByDirectory(directoryAddress: FileAddress, mediaType: MediaType): String? = readAction {
    val file = directoryAddress.findVirtualFile()
    val language = mediaType.findLanguage()
    // The added slash stops root /a/b from matching a sibling such as /a/bc. A null file matches
    // no project.
    val project = ProjectManager.getInstance().openProjects.firstOrNull { project ->
      ProjectRootManager.getInstance(project).contentRoots.any { root -> file != null && (file.path + "/").startsWith(root.path + "/") }
    }
    val directory = if (project != null && file != null) PsiManager.getInstance(project).findDirectory(file) else null
    if (directory == null || language == null) null
    else PackageProvider.EP.extensionList.firstNotNullOfOrNull { it.getPackageForLanguage(directory, language) }
  }
}
