/*
 * Decides from file locations whether a duplicate may count, and supplies the translated texts for
 * the settings options.
 */
package com.jetbrains.clones.configuration

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Which files a duplicate may lie in, seen from the inspected file.
 */
enum class RestrictedDuplicateScope(private val messageKey: String) {
  NONE("duplicate.settings.scope.none"),
  SAME_MODULE("duplicate.settings.scope.module"),
  SAME_FILE("duplicate.settings.scope.file");

  val presentableText: String get() = DuplicatesBundle.getMessage(messageKey)

  fun accepts(project: Project, file: VirtualFile, duplicateFile: VirtualFile): Boolean = when (this) {
    NONE -> true
    // Two files that lie in no module both give null and so count as the same module.
    SAME_MODULE -> moduleOf(project, file) == moduleOf(project, duplicateFile)
    SAME_FILE -> file == duplicateFile
  }

  /**
   * Picks the module whose matching content root path is longest. For example, roots /p and /p/sub
   * both match /p/sub/A.kt, and /p/sub wins with 6 characters against 2. The appended "/" keeps
   * /p/subx from matching /p/sub.
   */
  private fun moduleOf(project: Project, file: VirtualFile) = ModuleManager.getInstance(project).modules.flatMap { module ->
    module.contentRoots.filter { file.path.startsWith(it.path + "/") }.map { module to it.path.length }
  }.maxByOrNull { it.second }?.first

  companion object {
    val options: Collection<RestrictedDuplicateScope> get() = values().toList()
  }
}
