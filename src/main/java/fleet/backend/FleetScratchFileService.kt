/*
 * Provides a scratch-file service that only computes root paths, which sit under the IDE scratch
 * directory with forward slashes. Finding a file always throws IOException, no file maps to a root
 * type, and the language mapping stores nothing and returns null.
 */
package fleet.backend

import com.intellij.ide.scratch.RootType
import com.intellij.ide.scratch.ScratchFileService
import com.intellij.lang.Language
import com.intellij.lang.PerFileMappings
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException

class FleetScratchFileService : ScratchFileService() {
  override fun getRootPath(rootType: RootType): String =
    FileUtil.toSystemIndependentName(PathManager.getScratchPath()) + "/" + rootType.id

  override fun getRootType(file: VirtualFile?): RootType? = null

  override fun findFile(rootType: RootType, pathName: String, option: Option): VirtualFile = throw IOException()

  override fun getScratchesMapping(): PerFileMappings<Language> = object : PerFileMappings<Language> {
    override fun setMapping(file: VirtualFile?, value: Language?) {
    }

    override fun getMapping(file: VirtualFile?): Language? = null
  }
}
