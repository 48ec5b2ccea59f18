// Stands in for a language plugin of the host: the package of a directory in the stand-in language is its path below
// the project's content root, dot-separated (the root itself is the empty package).
package host.plain

import com.intellij.lang.Language
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.psi.PsiDirectory
import fleet.backend.project.PackageProvider

class PlainTokensPackageProvider : PackageProvider {
  override fun getPackageForLanguage(psiDirectory: PsiDirectory, language: Language): String? {
    if (language != PlainTokensLanguage) return null
    val path = psiDirectory.virtualFile.path
    val root = ProjectRootManager.getInstance(psiDirectory.project).contentRoots.firstOrNull { (path + "/").startsWith(it.path + "/") }
      ?: return null
    return path.removePrefix(root.path).trim('/').replace('/', '.')
  }
}
