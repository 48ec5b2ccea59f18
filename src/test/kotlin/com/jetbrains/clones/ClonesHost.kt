package com.jetbrains.clones

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import host.Launcher
import host.PluginDescriptorLoader
import java.nio.file.Files
import java.nio.file.Path

/** The host as the launcher makes it (plugin.xml and the host's language plugin loaded), and projects in temporary folders. */
object ClonesHost {
  private val application: Application by lazy {
    System.setProperty("idea.config.path", Files.createTempDirectory("clones-config").toString())
    Application().also { application ->
      ApplicationManager.setApplication(application)
      val loader = PluginDescriptorLoader(application)
      loader.loadAll()
      Launcher.HOST_PLUGINS.forEach { loader.loadAll(descriptor = it) }
    }
  }

  /** Opens a project folder holding the files (path to text). */
  fun openProject(files: Map<String, String>): Project {
    application
    val root = Files.createTempDirectory("clones-project")
    files.forEach { (path, text) -> Files.createDirectories(root.resolve(path).parent); Files.writeString(root.resolve(path), text) }
    return ProjectManagerEx.getInstanceEx().openProject(root)!!
  }

  fun file(project: Project, path: String): VirtualFile =
    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Path.of(project.basePath!!, path))!!

  /** Two functions that differ in names only, then a tail that differs in shape. */
  val SHARED = """
    |class Alpha {
    |  fun first(x: Int) {
    |    val total = x + 1
    |    if (total > 10) {
    |      return total * 2
    |    }
    |    for (i in items) {
    |      print(i, "item")
    |    }
    |  }
    |}
    |""".trimMargin()

  val OTHER = """
    |// another file
    |class Beta {
    |  fun second(y: Int) {
    |    val sum = y + 1
    |    if (sum > 10) {
    |      return sum * 2
    |    }
    |    for (j in things) {
    |      print(j, "item")
    |    }
    |  }
    |}
    |""".trimMargin()
}
