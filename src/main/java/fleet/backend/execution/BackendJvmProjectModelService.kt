/*
 * Exposes each workspace project's IDE module model through JvmProjectModelApi: projects become
 * JvmProjects, their modules become source sets, and the modules' source folders become typed
 * source roots. Runtime classpath requests go to the project-level JvmProjectModelService. That
 * call runs inside a cold flow, and its resulting paths are converted to file addresses as they
 * are emitted.
 */
package fleet.backend.execution

import com.intellij.openapi.components.service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.SourceFolder
import fleet.api.FileAddress
import fleet.api.JvmProject
import fleet.api.JvmProjectModelApi
import fleet.api.JvmSourceRoot
import fleet.api.JvmSourceSet
import fleet.api.JvmSourceSetId
import fleet.api.ProjectRootId
import fleet.backend.fs.fileAddress
import fleet.backend.fs.toFileAddress
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import org.jetbrains.jps.model.java.JavaSourceRootType

internal class BackendJvmProjectModelService(
  private val workspace: BackendWorkspace,
) : WorkspaceAwareApi(workspace), JvmProjectModelApi {

  override suspend fun getAvailableProjects(): List<JvmProject> {
    return workspace.projects.values.map { project ->
      JvmProject(
        id = project.root.id,
        displayName = project.ijProject.name,
        sourceSets = ModuleManager.getInstance(project.ijProject).modules.map { module ->
          JvmSourceSet(
            id = JvmSourceSetId(module.name),
            sourceRoots = ModuleRootManager.getInstance(module)
              .contentEntries
              .flatMap { it.sourceFolders }
              .mapNotNull { sourceFolder ->
                sourceFolder.file
                  ?.fileAddress()
                  ?.let { JvmSourceRoot(toSourceRootType(sourceFolder), it) }
              }
          )
        }
      )
    }
  }

  override suspend fun getSourceSetRuntimeClasspath(
    projectId: ProjectRootId,
    sourceSetId: JvmSourceSetId,
    includeTests: Boolean,
    messageChannel: SendChannel<String>
  ): Flow<FileAddress> {
    // An unknown project id returns an empty flow, so the flow body never runs and messageChannel
    // is never closed here.
    val project = workspace.projects[projectId]?.ijProject ?: return emptyFlow()
    val javaPluginService = project.service<JvmProjectModelService>()
    // Nothing is computed until the flow is collected, and each collection repeats the computation
    // and closes the same channel.
    return flow {
      // The message channel is closed once the classpath is computed, carrying any failure along.
      var failure: Throwable? = null
      val classpath = try {
        javaPluginService.getModuleRuntimeClasspath(project, sourceSetId.id, includeTests, messageChannel)
      } catch (e: Throwable) {
        failure = e
        // Rethrowing means the collector also sees the error, not just whoever reads the closed
        // channel.
        throw e
      } finally {
        messageChannel.close(failure)
      }
      // Paths with no file address are dropped rather than failing the flow.
      classpath.asFlow()
        .mapNotNull { path -> path.toFileAddress() }
        .also { emitAll(it) }
    }
  }

  private fun toSourceRootType(sourceFolder: SourceFolder): JvmSourceRoot.Type {
    // Every root type other than a JavaSourceRootType is reported as RESOURCES.
    return if (sourceFolder.rootType is JavaSourceRootType) JvmSourceRoot.Type.SOURCE
    else JvmSourceRoot.Type.RESOURCES
  }
}
