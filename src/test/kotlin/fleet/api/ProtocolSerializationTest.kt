/*
 * Round-trips protocol values through the JSON of a Serialization configured with
 * registerProtocolSerializers, then compares each decoded value with the original. It covers IO
 * errors, transactions of code-insight events, file addresses including their use as map keys,
 * locations of several kinds inside usages, nested process lists, and how media types are
 * presented. roundTrip encodes and decodes with the same serializer, so only an asymmetric change
 * or one of the checked text details makes a test fail.
 */
package fleet.api

import andel.operation.Op
import andel.operation.Operation
import andel.text.TextRange
import fleet.api.codeinsight.GlobalDiff
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightTransaction
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.protocol.code.navigation.Usage
import fleet.rpc.core.Blob
import fleet.rpc.core.Serialization
import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProtocolSerializationTest {
  private val json = Serialization { registerProtocolSerializers() }.json
  private val host = HostId(UID("host-1"))
  private val file = FileAddress(host, ProtocolPath.of("/work/src/Main.kt", Os.Linux))

  private fun <T> roundTrip(serializer: KSerializer<T>, value: T): T =
    json.decodeFromString(serializer, json.encodeToString(serializer, value))

  @Test
  fun `every IO error keeps its kind and message`() {
    val errors = listOf(
      IOError.FileNotFound("/a"), IOError.PermissionDenied("/b"), IOError.DirectoryNotEmpty("/c"),
      IOError.FileAlreadyExists("/d"), IOError.NotDirectory("/e"), IOError.Other("disk full"),
      IOError.FileHashMismatch("/f", Blob(byteArrayOf(1, 2, 3))),
    )
    // The list goes through the IOError serializer, which writes a "type" field whose value for
    // the first entry must be the bare name FileNotFound.
    val text = json.encodeToString(ListSerializer(IOError.serializer()), errors)
    assertTrue("\"type\":\"FileNotFound\"" in text, text)
    assertEquals(errors, json.decodeFromString(ListSerializer(IOError.serializer()), text))
  }

  @Test
  fun `a transaction of code-insight events round-trips`() {
    val documentId = CodeInsightDocumentId(UID("doc-1"))
    val editor = CodeInsightEditor(UID("editor-1"), documentId)
    val events = listOf(
      CodeInsightEvent.DocumentChanged(documentId, 7, Operation(listOf(Op.Retain(3), Op.Replace("a", "bc"))), null),
      CodeInsightEvent.DocumentSaved(documentId, 8),
      CodeInsightEvent.DocumentProfileChanged(documentId, DocumentLocation(file), MediaType("text", "kotlin")),
      CodeInsightEvent.DocumentClosed(documentId),
      CodeInsightEvent.EditorOpened(editor),
      CodeInsightEvent.EditorClosed(editor),
    )
    val transaction = CodeInsightTransaction(events, UID("client"))
    assertEquals(transaction, roundTrip(CodeInsightTransaction.serializer(), transaction))
    val opened = roundTrip(CodeInsightEvent.serializer(), CodeInsightEvent.DocumentOpened())
    assertTrue(opened is CodeInsightEvent.DocumentOpened)
    // DocumentOpened is written under the name "DocumentCreated", so the round trip above works
    // only because decoding maps that name back to DocumentOpened.
    assertTrue("\"DocumentCreated\"" in json.encodeToString(CodeInsightEvent.serializer(), CodeInsightEvent.DocumentOpened()))
  }

  @Test
  fun `file addresses round-trip, also as map keys and under a drive root`() {
    val onDrive = FileAddress(host, ProtocolPath.of("C:\\Users\\me", Os.Windows))
    assertEquals(onDrive, roundTrip(FileAddress.serializer(), onDrive))
    // The same FileAddress appears as a map key in two maps, and a Windows drive address appears
    // as a map value.
    val diff = GlobalDiff(mapOf(file to "text"), emptyMap(), mapOf(file to onDrive), emptyMap(), emptyMap())
    assertEquals(diff, roundTrip(GlobalDiff.serializer(), diff))
  }

  @Test
  fun `a location travels through the protocol's polymorphic module`() {
    // The three usages hold different location kinds in one list: a range in a file, a position in
    // a document, and Location.Unknown.
    val usages = listOf(
      Usage(SourceLocation(file, TextRange(4, 9)), 1, null, "fun main()", 0, null),
      Usage(SourcePosition(FileDescriptor.Document(UID("doc-2")), 12), 2, null, "main()", 10, null),
      Usage(Location.Unknown, 0, null, "", null, null),
    )
    assertEquals(usages, roundTrip(ListSerializer(Usage.serializer()), usages))
  }

  @Test
  fun `a process list keeps each process's status`() {
    val child = RemoteProcess("sh", listOf("sh"), "/bin/sh", 43, 42, ProcessStatus.Sleep, null, emptyList(), "/")
    // The parent holds the child in its list, so the round trip also covers nested processes.
    val parent = RemoteProcess("java", listOf("java", "-jar"), "/bin/java", 42, null, ProcessStatus.Run, listOf(child), listOf("A=1"), "/w")
    assertEquals(listOf(parent), roundTrip(ListSerializer(RemoteProcess.serializer()), listOf(parent)))
  }

  @Test
  fun `a media type with parameters is presented so that it parses back`() {
    val type = MediaType("text", "plain", null, mapOf("charset" to "utf-8", "title" to "a b"))
    // "a b" contains a space, so it is quoted, while "utf-8" is written bare; MediaType.get must
    // parse both parameters back.
    assertEquals("text/plain;charset=utf-8;title=\"a b\"", type.presentation())
    assertEquals(type.parameters, MediaType.get(type.presentation()).parameters)
  }
}
