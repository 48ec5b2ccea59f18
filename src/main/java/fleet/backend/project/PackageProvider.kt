/*
 * Declares an extension point whose implementations return the package name for a directory and
 * language, or null when they have none.
 */
package fleet.backend.project

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiDirectory

interface PackageProvider {
  fun getPackageForLanguage(psiDirectory: PsiDirectory, language: Language): String?

  companion object {
    val EP: ExtensionPointName<PackageProvider> =
      ExtensionPointName.create<PackageProvider>("fleet.backend.project.packageProvider")
  }
}
