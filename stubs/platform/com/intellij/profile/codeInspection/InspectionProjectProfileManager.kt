// Stands in for the IDE platform: a project's inspection profile, stored in .idea/inspectionProfiles/Project_Default.xml under
// the project folder: read when the project first asks for it, written when a tool's settings change.
package com.intellij.profile.codeInspection

import com.intellij.codeInspection.ex.InspectionProfileImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.JDOMUtil
import org.jdom.Element
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class InspectionProjectProfileManager(private val project: Project) {
  private val file: Path? get() = project.basePath?.let { Paths.get(it, ".idea", "inspectionProfiles", "Project_Default.xml") }

  val currentProfile: InspectionProfileImpl by lazy {
    InspectionProfileImpl("Project Default") { save(it) }.also { profile ->
      file?.takeIf { Files.exists(it) }?.let { path ->
        try {
          JDOMUtil.load(Files.readString(path)).getChild(PROFILE)?.let { profile.readExternal(it) }
        }
        catch (e: Exception) {
          LOG.warn("Cannot read the inspection profile $path", e)
        }
      }
    }
  }

  /**
   * The file is written at once on every settings change; the platform writes it when the
   * project's settings are saved.
   */
  private fun save(profile: InspectionProfileImpl) {
    val path = file ?: return
    val element = Element(PROFILE).setAttribute("version", "1.0")
    element.addContent(Element("option").setAttribute("name", "myName").setAttribute("value", profile.name))
    profile.writeExternal(element)
    val component = Element("component").setAttribute("name", "InspectionProjectProfileManager").addContent(element)
    Files.createDirectories(path.parent)
    Files.writeString(path, JDOMUtil.write(component))
  }

  companion object {
    private const val PROFILE = "profile"
    private val LOG = Logger.getInstance(InspectionProjectProfileManager::class.java)

    @JvmStatic
    fun getInstance(project: Project): InspectionProjectProfileManager = project.getService(InspectionProjectProfileManager::class.java)
  }
}
