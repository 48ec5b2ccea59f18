/*
 * Declares a contract for resolving a named module's runtime classpath within a project.
 */
package fleet.backend.execution

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.channels.SendChannel

interface JvmProjectModelService {
  /**
   * Entries come back as virtual files; text messages go through the channel.
   */
  fun getModuleRuntimeClasspath(
    project: Project,
    module: String,
    includeTests: Boolean,
    messageChannel: SendChannel<String>
  ): List<VirtualFile>
}
