/*
 * Drives a backend workspace with code insight transactions broadcast by one client, on documents
 * backed by real files in a temporary folder. The first test takes a document through opening, an
 * edit, a rename and closing. The second checks that a call carrying a vector clock waits until
 * the workspace has applied that many transactions, and compares assumed edit ids with the
 * documents' last ones. The third syncs with a snapshot that replaces both the documents and the
 * clock.
 */
package fleet.backend.workspace

import andel.operation.Op
import andel.operation.Operation
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import fleet.api.FileAddress
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightTransaction
import fleet.api.workspace.DocumentLocation
import fleet.backend.fs.fileAddress
import fleet.rpc.core.RpcMessage
import fleet.rpc.ktor.httpClientEngine
import fleet.util.CompressedVectorClock
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import host.PluginDescriptorLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.encodeToJsonElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class BackendWorkspaceTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun application() {
      // The application is made only when none is set, so one already installed is kept for every
      // test of the class.
      if (ApplicationManager.getApplication() == null) {
        val application = Application()
        ApplicationManager.setApplication(application)
        PluginDescriptorLoader(application).loadAll()
      }
    }
  }

  @TempDir
  lateinit var dir: Path

  private val client = UID.random()

  /**
   * Tests that need to read or await the clock pass in their own clocks.
   */
  private fun workspace(clocks: BackendClocks = BackendClocks()) =
    BackendWorkspace(httpClientEngine(), clocks, CoroutineScope(SupervisorJob()), LifetimeSource())

  /**
   * Each transaction comes from client, so it counts toward client's entry in the clock, as the
   * second test shows.
   */
  private fun BackendWorkspace.broadcast(vararg events: CodeInsightEvent) = processBroadcast(CodeInsightTransaction(events.toList(), client))

  /**
   * Writes the file on disk and finds it through a refresh of the local file system, which gives
   * its file address.
   */
  private fun file(name: String, text: String): FileAddress {
    Files.writeString(dir.resolve(name), text)
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve(name))!!.fileAddress()!!
  }

  /**
   * A document opened at timestamp 1, carrying editId as its last edit when one is given.
   */
  private fun opened(id: UID, address: FileAddress, text: String, editId: UID? = null) =
    CodeInsightEvent.DocumentOpened(CodeInsightDocument(CodeInsightDocumentId(id), DocumentLocation(address), null, text, 1, editId))

  @Test
  fun `processBroadcast opens, changes, renames and closes a document`() {
    val ws = workspace()
    val address = file("a.txt", "hello")
    val id = UID.random()
    ws.broadcast(opened(id, address, "hello"))
    val info = ws.documents.getValue(id)
    assertEquals("hello", info.document.text)
    assertEquals(address, info.fileAddress)
    assertEquals(id, ws.findWsDocumentId(info.document))
    // only the workspace's own changes may edit an open document
    assertThrows<IllegalStateException> { runWriteAction { info.document.setText("x") } }

    val editId = UID.random()
    // Retain 1, replace ell with ipp, retain 1 turns hello into h, ipp, o, that is hippo. The
    // event's timestamp 2 and its edit id become the document's own.
    ws.broadcast(CodeInsightEvent.DocumentChanged(CodeInsightDocumentId(id), 2, Operation(Op.Retain(1), Op.Replace("ell", "ipp"), Op.Retain(1)), editId))
    assertEquals("hippo", info.document.text)
    assertEquals(2, info.timestamp)
    assertEquals(editId, ws.lastDocumentEditId(id))

    // The same folder under the new name b.txt.
    val renamed = FileAddress(address.hostId, address.path.parent()!!.child(listOf("b.txt")))
    ws.broadcast(CodeInsightEvent.DocumentProfileChanged(CodeInsightDocumentId(id), DocumentLocation(renamed), null))
    val moved = ws.documents.getValue(id)
    assertEquals(renamed, moved.fileAddress)
    // The rename keeps the same document object and changes only its address.
    assertSame(info.document, moved.document)
    // the document follows its file to the new name (the workspace itself moves the file on its disk)
    assertEquals("b.txt", FileDocumentManager.getInstance().getFile(info.document)?.name)

    ws.broadcast(CodeInsightEvent.DocumentClosed(CodeInsightDocumentId(id)))
    assertFalse(ws.isDocumentRegistered(id))
    // Closing also completes the documentRemoved signal.
    assertTrue(info.documentRemoved.isCompleted)
  }

  @Test
  fun `calls wait for the transactions their caller saw, and assumed edits are checked against the documents`() = runBlocking {
    val clocks = BackendClocks()
    val ws = workspace(clocks)
    val id = UID.random()
    val closed = UID.random()
    val firstEdit = UID.random()
    ws.broadcast(opened(id, file("c.txt", "abc"), "abc", firstEdit))
    // Only one transaction has come from client so far, so its entry is 1.
    assertEquals(CompressedVectorClock(mapOf(client to 1L)), clocks.currentVectorClock())

    // The clock the caller saw, with client at 2, is sent with the call request under its type
    // name.
    val seenTwo = mapOf("CompressedVectorClock" to Json.encodeToJsonElement(CompressedVectorClock(mapOf(client to 2L))))
    val call = async { interceptRequestsToBackend(clocks).execute(RpcMessage.CallRequest(UID.random(), "s", "m", JsonNull, seenTwo)) { it } }
    // yield lets the call start. It must then still be waiting, because the workspace has only
    // reached 1.
    yield()
    assertFalse(call.isCompleted)
    // Awaiting the same clock with a 50 ms limit throws when the clock is not reached in time.
    assertThrows<IllegalStateException> { runBlocking { CompressedVectorClock(mapOf(client to 2L)).await(clocks, 50) } }

    val secondEdit = UID.random()
    // Appends d after abc. This second transaction moves client to 2, which lets the waiting call
    // finish.
    ws.broadcast(CodeInsightEvent.DocumentChanged(CodeInsightDocumentId(id), 2, Operation(Op.Retain(3), Op.Replace("", "d")), secondEdit))
    call.await()

    // An assumption that matches the document's last edit gives no conflict.
    assertEquals(emptyList<Conflict>(), validateAssumptions(ws, mapOf(id to secondEdit)))
    // The stale firstEdit conflicts with the current secondEdit, and the document that was never
    // opened conflicts with null as its edit.
    assertEquals(listOf(Conflict(firstEdit, secondEdit, id), Conflict(firstEdit, null, closed)),
                 validateAssumptions(ws, mapOf(id to firstEdit, closed to firstEdit)))
  }

  @Test
  fun `a snapshot closes the documents it lacks, updates those it has and resets the clock`() = runBlocking {
    val clocks = BackendClocks()
    val ws = workspace(clocks)
    val kept = UID.random()
    val dropped = UID.random()
    val keptAddress = file("d.txt", "one")
    ws.broadcast(opened(kept, keptAddress, "one"), opened(dropped, file("e.txt", "two"), "two"))
    val editId = UID.random()
    val otherClient = UID.random()
    // The snapshot lists only kept, with new text, timestamp 7 and an edit id, and a clock with
    // otherClient at 5.
    ws.syncWithSnapshot(fleet.api.workspace.CodeInsightSubscription(
      listOf(CodeInsightDocument(CodeInsightDocumentId(kept), DocumentLocation(keptAddress), null, "one!", 7, editId)),
      emptyList(), mapOf(otherClient to 5L), kotlinx.coroutines.flow.emptyFlow()))
    // dropped is missing from the snapshot, so it is closed.
    assertEquals(setOf(kept), ws.documents.keys)
    assertEquals("one!", ws.documents.getValue(kept).document.text)
    assertEquals(7, ws.documents.getValue(kept).timestamp)
    assertEquals(editId, ws.lastDocumentEditId(kept))
    // The clock is replaced, not merged: client's entry from the broadcast is gone.
    assertEquals(CompressedVectorClock(mapOf(otherClient to 5L)), clocks.currentVectorClock())
  }
}
