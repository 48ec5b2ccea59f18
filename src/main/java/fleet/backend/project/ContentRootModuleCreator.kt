/*
 * Creates a module named moduleName with one content root at root when invoked, and returns the
 * new content root entity. Both entities are written into the project's workspace model in a
 * single update. The class is a function object, so it can be passed wherever a () ->
 * ContentRootEntity is expected.
 */
package fleet.backend.project

import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.workspaceModel.ide.JpsFileEntitySource
import com.intellij.workspaceModel.ide.JpsImportedEntitySource
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.ide.getInstance
import com.intellij.workspaceModel.ide.getJpsProjectConfigLocation
import com.intellij.workspaceModel.ide.impl.toVirtualFileUrl
import com.intellij.workspaceModel.storage.bridgeEntities.addContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.addModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.api.ContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.api.ModuleDependencyItem
import com.intellij.workspaceModel.storage.url.VirtualFileUrlManager

private class ContentRootModuleCreator(
  private val project: Project,
  private val moduleDir: String,
  private val moduleName: String,
  private val root: VirtualFile,
) : () -> ContentRootEntity {
  override fun invoke(): ContentRootEntity {
    // Throws NullPointerException when the project has no JPS configuration location, before the
    // model is touched.
    val configLocation = project.getJpsProjectConfigLocation()!!
    // The moduleDir path becomes the file location recorded in the module's entity source,
    // together with the project's config location.
    val moduleFile = VirtualFileUrlManager.getInstance(project).fromPath(moduleDir)
    // The content root is the lambda's last value, so it becomes the result of updateProjectModel
    // and of invoke. The module is added first because the content root entity refers to it.
    return WorkspaceModel.getInstance(project).updateProjectModel { storage ->
      val moduleEntity = storage.addModuleEntity(moduleName,
                                                 listOf(ModuleDependencyItem.ModuleSourceDependency, ModuleDependencyItem.InheritedSdkDependency),
                                                 JpsImportedEntitySource(JpsFileEntitySource.FileInDirectory(moduleFile, configLocation),
                                                                         "fleet", true),
                                                 ModuleTypeManager.getInstance().getDefaultModuleType().id)
      // The root is attached with no excluded URLs or patterns, so the whole directory tree counts
      // as module content.
      storage.addContentRootEntity(url = root.toVirtualFileUrl(VirtualFileUrlManager.getInstance(project)),
                                   excludedUrls = emptyList(),
                                   excludedPatterns = emptyList(),
                                   module = moduleEntity)
    }
  }
}
