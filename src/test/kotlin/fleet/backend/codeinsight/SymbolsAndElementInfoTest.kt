package fleet.backend.codeinsight

import andel.text.TextRange
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootModificationUtil
import com.intellij.openapi.vfs.LocalFileSystem
import fleet.api.FileDescriptor
import fleet.api.ProjectRootId
import fleet.api.SourceLocation
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightTransaction
import fleet.api.workspace.DocumentLocation
import fleet.backend.codeinsight.symbols.BackendFindSymbolsApi
import fleet.backend.fs.fileAddress
import fleet.backend.workspace.BackendClocks
import fleet.backend.workspace.BackendWorkspace
import fleet.protocol.code.symbols.FoundSymbolsDelta
import fleet.rpc.ktor.httpClientEngine
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import host.Launcher
import host.PluginDescriptorLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Workspace symbols and element info on a project of two files of the stand-in language, opened in the workspace. */
class SymbolsAndElementInfoTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun application() {
      if (ApplicationManager.getApplication() == null) {
        val application = Application()
        ApplicationManager.setApplication(application)
        PluginDescriptorLoader(application).let { loader -> loader.loadAll(); Launcher.HOST_PLUGINS.forEach { loader.loadAll(descriptor = it) } }
      }
    }
  }

  @TempDir
  lateinit var dir: Path

  private val ws = BackendWorkspace(httpClientEngine(), BackendClocks(), CoroutineScope(SupervisorJob()), LifetimeSource())

  /** Opens [files] in the workspace, in a project whose content root is their folder; their document ids by name. */
  private fun open(files: Map<String, String>): Map<String, UID> {
    files.forEach { (name, text) -> Files.writeString(dir.resolve(name), text) }
    val root = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir)!!
    ws.openProject(ProjectRootId(UID.random())) { project ->
      ModuleRootModificationUtil.updateModel(ModuleManager.getInstance(project).modules.first()) { it.addContentEntry(root) }
    }
    return files.mapValues { (name, text) ->
      val address = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve(name))!!.fileAddress()!!
      UID.random().also { id ->
        ws.processBroadcast(CodeInsightTransaction(listOf(CodeInsightEvent.DocumentOpened(
          CodeInsightDocument(CodeInsightDocumentId(id), DocumentLocation(address), null, text, 1, null))), UID.random()))
      }
    }
  }

  private val files = mapOf("a.txt" to "class Answer\nval answer = Answer()\n", "b.txt" to "fun ask(question) {\n  answer\n}\n")

  @Test
  fun `symbols of the project and of a document match the query`() = runBlocking {
    val ids = open(files)
    val api = BackendFindSymbolsApi(ws)
    val found = api.findSymbols("ans", false, false, 10).toList().flatten().filterIsInstance<FoundSymbolsDelta.ToAdd>()
    assertEquals(setOf("Answer", "answer"), found.map { it.symbol.name }.toSet())
    assertEquals(listOf("ask"), api.findSymbolsInDocument(ids.getValue("b.txt"), "A", false).map { it.name })
  }

  @Test
  fun `element info gives the declared kind and name of the name at the caret`() = runBlocking {
    val ids = open(files)
    val reference = files.getValue("b.txt").indexOf("answer").toLong()
    val types = BackendElementInfoApi(ws).getExpressionTypes(SourceLocation(FileDescriptor.Document(ids.getValue("b.txt")), TextRange(reference, reference))).toList()
    assertEquals(listOf("val answer"), types.map { it.typePresentation })
    assertEquals(TextRange(reference, reference + 6), types.single().range)
  }
}
