/*
 * Builds a test workspace from a map of file names to texts. It writes each file into dir, opens a
 * project whose first module has dir as a content root, and broadcasts each file as an opened
 * document at timestamp 1 under a fresh id. at and range turn text occurrences into positions and
 * locations in those documents. applied sends a GlobalDiff's edits back through the broadcast and
 * reads the resulting texts.
 */
package fleet.backend.codeinsight

import fleet.backend.project.TestProjects
import andel.text.TextRange
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootModificationUtil
import com.intellij.openapi.vfs.LocalFileSystem
import fleet.api.FileDescriptor
import fleet.api.ProjectRootId
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightTransaction
import fleet.api.workspace.DocumentLocation
import fleet.backend.fs.fileAddress
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.Path

/** A workspace with a project of [files] (stand-in language) in [dir], each opened as a document through processBroadcast. */
class CodeInsightProject(dir: Path, val files: Map<String, String>) {
  val ws = TestProjects.workspace()

  /** The document id of each file, by name. */
  val ids: Map<String, UID>

  init {
    TestProjects.application()
    // The files are written before the refresh below, so the root's virtual file sees them.
    files.forEach { (name, text) -> Files.writeString(dir.resolve(name), text) }
    val root = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir)!!
    ws.openProject(ProjectRootId(UID.random())) { project ->
      ModuleRootModificationUtil.updateModel(ModuleManager.getInstance(project).modules.first()) { it.addContentEntry(root) }
    }
    // mapValues keeps the file names as keys. Each id is broadcast as opened before it is stored.
    ids = files.mapValues { (name, text) ->
      val address = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve(name))!!.fileAddress()!!
      UID.random().also { id ->
        ws.processBroadcast(CodeInsightTransaction(listOf(CodeInsightEvent.DocumentOpened(
          CodeInsightDocument(CodeInsightDocumentId(id), DocumentLocation(address), null, text, 1, null))), UID.random()))
      }
    }
  }

  /** The position of the [occurrence]th (from 0) [text] in [file], plus [shift]. */
  fun at(file: String, text: String, occurrence: Int = 0, shift: Int = 0): SourcePosition {
    var offset = -1
    // Each search starts one past the previous hit. For example, at("b.txt", "42", 1) on
    // EditingTest's b.txt finds 21 first and then 25.
    repeat(occurrence + 1) { offset = files.getValue(file).indexOf(text, offset + 1) }
    // Throws an IllegalStateException naming the text and the file when the last search finds
    // nothing.
    check(offset >= 0) { "No $text in $file" }
    return SourcePosition(FileDescriptor.Document(ids.getValue(file)), (offset + shift).toLong())
  }

  fun range(file: String, text: String): SourceLocation {
    // Only the first occurrence of [text] is used.
    val start = files.getValue(file).indexOf(text).toLong()
    return SourceLocation(FileDescriptor.Document(ids.getValue(file)), TextRange(start, start + text.length))
  }
}

/** The texts of the documents after the workspace applies [diff] to them, by file name. */
fun CodeInsightProject.applied(diff: fleet.api.codeinsight.GlobalDiff): Map<String, String> {
  for ((id, change) in diff.changedDocuments) {
    // Each change is sent at its timestamp plus one, as the next version of that document.
    ws.processBroadcast(CodeInsightTransaction(listOf(CodeInsightEvent.DocumentChanged(CodeInsightDocumentId(id), change.timestamp + 1, change.operation, UID.random())), UID.random()))
  }
  // Reads every document, so files the diff does not touch come back with their text unchanged.
  return ids.mapValues { (_, id) -> ws.documents.getValue(id).document.text }
}
