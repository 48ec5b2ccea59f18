// Stands in for the IDE platform: the set-up of a project opened from a folder: its module, whose content root is the folder.
package com.intellij.platform

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path

object PlatformProjectOpenProcessor {
  @JvmStatic
  suspend fun runDirectoryProjectConfigurators(baseDir: Path, project: Project, newProject: Boolean): Module {
    val root = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(baseDir)
    return runWriteAction { ModuleManager.getInstance(project).newModule(baseDir.fileName.toString(), root) }
  }
}
