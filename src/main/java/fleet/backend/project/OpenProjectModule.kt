/*
 * Opens a directory as a project module by running the platform's directory project configurators
 * on its path.
 */
package fleet.backend.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.PlatformProjectOpenProcessor

/**
 * The configurators receive the root as a NIO path rather than a VirtualFile.
 */
suspend fun openProjectModule(rootFile: VirtualFile, project: Project): Module =
  PlatformProjectOpenProcessor.runDirectoryProjectConfigurators(rootFile.toNioPath(), project, false)
