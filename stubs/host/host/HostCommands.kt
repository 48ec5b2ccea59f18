// Stands in for the IDE's own actions that the host starts from its console: run the enabled inspections on a file and list
// the problems with their fixes, apply a listed fix, undo, open a settings page (or an inspection's options) in a window,
// show a tool window.
package host

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.configurationStore.StoreUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiManager
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.nio.file.Paths
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.WindowConstants

object HostCommands {
  const val USAGE = "open <folder>, inspect <file>, fix <problem> <fix>, undo, settings <id or inspection>, toolwindow <id>, " +
    "build [<folder>], runconfig <name> <file.sh>"

  private var project: Project? = null
  private var problems: List<ProblemDescriptor> = emptyList()

  /** The answer to a host command, or null when the line is no host command. */
  fun run(words: List<String>): String? = when {
    words[0] == "inspect" && words.size == 2 -> inspect(words[1])
    words[0] == "fix" && words.size == 3 -> fix(words[1].toInt(), words[2].toInt())
    words[0] == "undo" && words.size == 1 -> lastProject()?.let { UndoManager.getInstance(it) }
      ?.let { if (it.isUndoAvailable) { it.undo(); "Undone" } else "Nothing to undo" } ?: "No project"
    words[0] == "settings" && words.size == 2 -> settings(words[1])
    words[0] == "toolwindow" && words.size == 2 -> toolWindow(words[1])
    words[0] == "build" && words.size <= 2 -> RunCommands.build(words.getOrNull(1))
    words[0] == "runconfig" && words.size == 3 -> RunCommands.addRunConfiguration(words[1], words[2])
    else -> null
  }

  private fun lastProject(): Project? = project?.takeIf { it.isOpen } ?: ProjectManager.getInstance().openProjects.lastOrNull()

  fun inspect(path: String): String {
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Paths.get(path).toAbsolutePath().normalize())
      ?: return "No file $path"
    // Unlike the IDE, which decides a file's project by its content roots, this stub matches only
    // a path under a project's base path, so a file in a content root outside it is reported as in
    // no open project.
    val project = ProjectManager.getInstance().openProjects.firstOrNull { file.path.startsWith(it.basePath + "/") }
      ?: return "$path is in no open project"
    this.project = project
    problems = runInspections(project, file)
    if (problems.isEmpty()) return "No problems in ${file.name}"
    return problems.mapIndexed { i, problem ->
      val fixes = problem.fixes.mapIndexed { j, fix -> "\n    ${i + 1}.${j + 1} ${fix.getName()}" }.joinToString("")
      "${i + 1}. line ${problem.lineNumber + 1}: ${problem.descriptionTemplate} ${problem.textRangeInElement}$fixes"
    }.joinToString("\n")
  }

  /** The problems of the profile's enabled inspections in a file of the project. */
  fun runInspections(project: Project, file: com.intellij.openapi.vfs.VirtualFile): List<ProblemDescriptor> {
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return emptyList()
    val manager = InspectionManager.getInstance(project)
    return InspectionProjectProfileManager.getInstance(project).currentProfile.enabledTools.flatMap {
      ApplicationManager.getApplication().runReadAction<List<ProblemDescriptor>> { it.checkFile(psiFile, manager, true).orEmpty().toList() }
    }
  }

  /** Applies the fix on the dispatch thread (in a write action when the fix asks for one). */
  fun applyFix(project: Project, problem: ProblemDescriptor, fix: LocalQuickFix) {
    val application = ApplicationManager.getApplication()
    // The IDE applies a quick fix inside a command; here the fix runs on the dispatch thread, in a
    // write action or without one, but with no command around it.
    application.invokeAndWait {
      if (fix.startInWriteAction()) application.runWriteAction(Runnable { fix.applyFix(project, problem) }) else fix.applyFix(project, problem)
    }
  }

  private fun fix(problemNumber: Int, fixNumber: Int): String {
    val project = project ?: return "Run inspect first"
    val problem = problems.getOrNull(problemNumber - 1) ?: return "No problem $problemNumber"
    val fix = problem.fixes.getOrNull(fixNumber - 1) ?: return "No fix $problemNumber.$fixNumber"
    applyFix(project, problem, fix)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor
    val where = editor?.let { e ->
      " (editor: ${FileDocumentManager.getInstance().getFile(e.document)?.name} line ${e.document.getLineNumber(e.caretModel.offset) + 1})"
    }.orEmpty()
    return "Applied ${fix.getName()}$where"
  }

  private fun settings(id: String): String {
    val configurable = ConfigurableEP.APPLICATION_CONFIGURABLE.extensionList.firstOrNull { it.id == id }?.createConfigurable()
    if (configurable != null) {
      return window(configurable.getDisplayName()) {
        withButtons(configurable.createComponent(), "Reset" to { configurable.reset() }, "Apply" to { apply(configurable) })
      }
    }
    val project = lastProject() ?: return "No settings page $id"
    val profile = InspectionProjectProfileManager.getInstance(project).currentProfile
    val tool = profile.getInspectionTool(id) ?: return "No settings page $id"
    return window(tool.getDisplayName()) { withButtons(tool.createOptionsPanel() ?: JPanel(), "Apply" to { profile.commit() }) }
  }

  /** Applies a settings page's changes and stores the application's settings, as the settings window's Apply does. */
  fun apply(configurable: Configurable) {
    if (configurable.isModified()) configurable.apply()
    StoreUtil.saveSettings(ApplicationManager.getApplication())
  }

  /** The content with a row of buttons (name to action) below it. */
  private fun withButtons(content: JComponent, vararg buttons: Pair<String, () -> Unit>) = JPanel(BorderLayout()).apply {
    add(content, BorderLayout.CENTER)
    add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { buttons.forEach { (name, action) -> add(JButton(name).apply { addActionListener { action() } }) } },
        BorderLayout.SOUTH)
  }

  private fun window(title: String, content: () -> JComponent): String {
    if (GraphicsEnvironment.isHeadless()) return "No display to show $title"
    // Unlike the IDE's settings dialog, which is modal, this opens a plain non-modal frame later
    // on the dispatch thread and returns "Opened" before the frame is shown.
    ApplicationManager.getApplication().invokeLater {
      JFrame(title).apply {
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        contentPane.add(content())
        size = Dimension(720, 420)
        isVisible = true
      }
    }
    return "Opened $title"
  }

  private fun toolWindow(id: String): String {
    val project = lastProject() ?: return "No project"
    val window = ToolWindowManager.getInstance(project).getToolWindow(id) ?: return "No tool window $id"
    if (GraphicsEnvironment.isHeadless()) return "No display to show $id"
    window.show()
    return "Shown $id"
  }
}
