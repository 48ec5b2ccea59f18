// Stands in for the workspace server's document state as code insight sees it: the open documents with their vector
// clock, a snapshot of them for each subscriber, then every change as a transaction.
package workspace

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightGateway
import fleet.api.workspace.CodeInsightSubscription
import fleet.api.workspace.CodeInsightTransaction
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.util.UID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onCompletion
import java.nio.file.Files
import java.nio.file.Path

class WorkspaceDocuments(private val workspace: Workspace) : CodeInsightGateway {
  /** The replica id of the workspace's own transactions in the vector clock. */
  val clientId: UID = UID.random()
  private val open = LinkedHashMap<Path, CodeInsightDocument>()
  private var counter = 0L
  private val subscribers = mutableListOf<Channel<CodeInsightTransaction>>()

  @Synchronized
  fun clock(): Map<UID, Long> = if (counter == 0L) emptyMap() else mapOf(clientId to counter)

  @Synchronized
  fun documents(): Map<Path, CodeInsightDocument> = LinkedHashMap(open)

  override suspend fun state(): CodeInsightSubscription = synchronized(this) {
    val txs = Channel<CodeInsightTransaction>(Channel.UNLIMITED)
    subscribers += txs
    CodeInsightSubscription(open.values.toList(), emptyList(), clock(), txs.consumeAsFlow().onCompletion { unsubscribe(txs) })
  }

  @Synchronized
  private fun unsubscribe(txs: Channel<CodeInsightTransaction>) {
    subscribers -= txs
  }

  fun path(path: String): Path = workspace.root.resolve(path).toAbsolutePath().normalize()

  /** Opens the file as a document (its text read from disk), or returns the open one. */
  @Synchronized
  fun open(path: String): CodeInsightDocument {
    val file = path(path)
    open[file]?.let { return it }
    val address = FileAddress(workspace.hostId, ProtocolPath.fromNioPath(file))
    val document = CodeInsightDocument(CodeInsightDocumentId(UID.random()), DocumentLocation(address), MediaType("text", file.toFile().extension),
                                       Files.readString(file), 1, null)
    open[file] = document
    send(CodeInsightEvent.DocumentOpened(document))
    return document
  }

  /** Replaces [length] characters at [offset] of an open document by [text]. */
  @Synchronized
  fun edit(path: String, offset: Int, length: Int, text: String): CodeInsightDocument {
    val file = path(path)
    val document = requireNotNull(open[file]) { "$path is not open" }
    require(offset >= 0 && length >= 0 && offset + length <= document.text.length) { "$offset+$length is outside of $path (${document.text.length} characters)" }
    val operation = Operation.replaceAt(offset.toLong(), document.text.substring(offset, offset + length), text, document.text.length)
    val changed = document.copy(text = document.text.replaceRange(offset, offset + length, text), timestamp = document.timestamp + 1, lastEditId = UID.random())
    open[file] = changed
    send(CodeInsightEvent.DocumentChanged(changed.id, changed.timestamp, operation, changed.lastEditId))
    return changed
  }

  @Synchronized
  fun close(path: String): CodeInsightDocument {
    val document = requireNotNull(open.remove(path(path))) { "$path is not open" }
    send(CodeInsightEvent.DocumentClosed(document.id))
    return document
  }

  private fun send(event: CodeInsightEvent) {
    counter++
    val tx = CodeInsightTransaction(listOf(event), clientId)
    subscribers.forEach { it.trySend(tx) }
  }
}
