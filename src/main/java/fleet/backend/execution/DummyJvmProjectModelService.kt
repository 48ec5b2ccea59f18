/*
 * Provides a JvmProjectModelService that resolves no runtime classpath.
 */
package fleet.backend.execution

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import kotlinx.coroutines.channels.SendChannel

/**
 * Dummy implementation of the JvmProjectModelService.
 */
private class DummyJvmProjectModelService : JvmProjectModelService {
  override fun getModuleRuntimeClasspath(project: Project, module: String, includeTests: Boolean, messageChannel: SendChannel<String>): List<VirtualFile> {
    // Every module, with or without tests, yields an empty list, and nothing is sent on the
    // message channel.
    return emptyList()
  }
}
