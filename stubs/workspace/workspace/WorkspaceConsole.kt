// Stands in for the workspace server's clients (an editor's): the console commands that open, edit and close the
// documents of the root, list the APIs the connected backends registered, and call any of their methods through the
// project's RPC proxies with arguments given as JSON, printing the result, every item of its streams and the methods
// of a returned remote object (which can then be called by its path, or a start of it), and feed a flow or receive
// channel argument left open.
package workspace

import andel.text.TextRange
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.ProtocolPath
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.rpc.FleetApi
import fleet.rpc.core.RemoteObject
import fleet.rpc.core.SerializationContext
import fleet.rpc.core.StreamDescriptor
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.functions

class WorkspaceConsole(private val workspace: Workspace, private val streamTimeoutMs: Long = 10_000) {
  companion object {
    const val USAGE = "open <path>, edit <path> <offset> <length> <text>, close <path>, docs, services, call <Api or object> <method> <JSON array of arguments>, send <argument> <JSON item>"
  }

  private val documents = workspace.documents
  private val serialization = workspace.serialization

  /** The remote objects that calls returned, by their path. */
  private val objects = LinkedHashMap<String, Pair<KClass<*>, Any>>()

  /** The flow and receive channel arguments left open, by their parameter's name: `send` feeds one, then prints on the streams of its call's result. */
  private val feeds = LinkedHashMap<String, Feed>()

  private class Feed(val channel: SendChannel<Any?>, val type: KType, val streams: List<suspend (StringBuilder) -> Unit>)

  /** Runs one command line and returns what it prints. */
  suspend fun run(line: String): String {
    val words = line.trim().split(Regex("\\s+"), limit = 4)
    return try {
      when {
        words[0] == "open" && words.size == 2 -> documents.open(words[1]).let { "Opened ${words[1]} as ${it.id.id} (${it.text.length} characters)" }
        words[0] == "edit" && words.size >= 4 -> edit(line)
        words[0] == "close" && words.size == 2 -> documents.close(words[1]).let { "Closed ${words[1]}" }
        words[0] == "docs" -> documents.documents().entries.joinToString("\n") { (path, document) ->
          "${workspace.root.relativize(path)} ${document.id.id} timestamp ${document.timestamp}: ${JsonPrimitive(document.text).toString()}"
        }.ifEmpty { "No open documents" }
        words[0] == "services" -> workspace.connectedProviders().joinToString("\n") { provider ->
          "${provider.description.presentableName} ${provider.description.uid}:\n" + provider.apis.apis.sorted().joinToString("\n") { "  $it" }
        }.ifEmpty { "No backend connected" }
        words[0] == "call" && words.size >= 3 -> call(words[1], words[2], words.getOrElse(3) { "" })
        words[0] == "send" && words.size >= 3 -> send(words[1], line.trim().split(Regex("\\s+"), limit = 3)[2])
        else -> "Commands: $USAGE"
      }
    }
    catch (e: Exception) {
      "${words[0]} failed: $e"
    }
  }

  /** `edit <path> <offset> <length> <text>`: the text is the rest of the line, or a JSON string. */
  private fun edit(line: String): String {
    val (_, path, offset, rest) = line.trim().split(Regex("\\s+"), limit = 4)
    val (length, given) = rest.split(Regex("\\s"), limit = 2).let { it[0].toInt() to it.getOrElse(1) { "" } }
    val text = if (given.startsWith("\"")) Json.parseToJsonElement(given).jsonPrimitive.content else given
    return documents.edit(path, offset.toInt(), length, text).let { "Edited $path: ${JsonPrimitive(it.text).toString()}" }
  }

  private suspend fun call(target: String, method: String, argumentsText: String): String {
    val (klass, instance) = objects.named(target) ?: api(target)
    val arguments = if (argumentsText.isBlank()) JsonArray(emptyList()) else Json.parseToJsonElement(argumentsText).jsonArray
    // a coroutine scope is no JSON argument: the RPC client drops it and the server supplies its own
    val given = { function: KFunction<*> -> function.parameters.drop(1).filter { it.type.classifier != CoroutineScope::class } }
    val function = klass.functions.firstOrNull { function ->
      function.name == method && given(function).let { it.size >= arguments.size && it.drop(arguments.size).all(KParameter::isOptional) }
    } ?: return "No method $method taking ${arguments.size} arguments in ${klass.qualifiedName}; methods: ${methods(klass)}"
    val sinks = mutableListOf<Pair<String, ReceiveChannel<Any?>>>()
    val streams = mutableListOf<suspend (StringBuilder) -> Unit>()
    val values = given(function).zip(arguments).associate { (parameter, json) -> parameter to argument(parameter, json, sinks, streams) } +
                 function.parameters.filter { it.type.classifier == CoroutineScope::class }.associateWith { workspace.scope }
    val result = function.callSuspendBy(values + (function.parameters[0] to instance))
    val out = StringBuilder()
    show(result, serialization.serializer(function.returnType), out, "", streams.takeIf { feeds.values.any { it.streams === streams } })
    for ((name, channel) in sinks) {
      out.appendLine("$name:")
      collect(out, "  ") { for (item in channel) show(item, elementSerializer(function, name), out, "  ") }
    }
    if (result is RemoteObject) {
      objects[result.path] = (function.returnType.classifier as KClass<*>) to result
      out.appendLine("Remote object ${result.path}; methods: ${methods(function.returnType.classifier as KClass<*>)}")
    }
    return out.toString().trimEnd()
  }

  /** `send <argument> <JSON item>`: feeds an open argument (by its parameter's name, or a start of it), then prints on its call's streams. */
  private suspend fun send(name: String, item: String): String {
    val feed = feeds.named(name) ?: return "No open argument $name; open: ${feeds.keys}"
    feed.channel.send(decode(feed.type, Json.parseToJsonElement(item)))
    val out = StringBuilder("Sent\n")
    feed.streams.forEach { it(out) }
    return out.toString().trimEnd()
  }

  private fun <T> Map<String, T>.named(name: String): T? = this[name] ?: entries.lastOrNull { it.key.startsWith(name) }?.value

  /** The proxy of an API that a connected backend (else the workspace itself) serves, by its simple or qualified name. */
  private fun api(name: String): Pair<KClass<*>, Any> {
    for (provider in workspace.connectedProviders() + workspace.providers.value.values) {
      val qualifiedName = provider.apis.apis.firstOrNull { it == name || it.endsWith(".$name") } ?: continue
      @Suppress("UNCHECKED_CAST")
      val klass = Class.forName(qualifiedName).kotlin as KClass<FleetApi>
      return klass to workspace.client.api.proxy(klass, provider.description.uid)
    }
    throw IllegalArgumentException("No provider serves $name")
  }

  private fun methods(klass: KClass<*>) =
    klass.functions.filter { it.isSuspend }.joinToString { function -> "${function.name}(${function.parameters.drop(1).joinToString { "${it.name}: ${it.type}" }})" }

  /**
   * A JSON argument as the parameter's type; a string stands for a path of the root where the type is a path, an address or
   * a file descriptor (the open document of that path, if any), for the id of the open document of that path where the type
   * is a UID, `<path>:<offset>` for a source position and `<path>:<start>-<end>` for a source location. A send channel
   * is made here and what it receives is printed after the result; a receive channel or flow gets the items of a JSON array,
   * else it is left open to `send` (with the call's [streams]).
   */
  private suspend fun argument(parameter: KParameter, json: JsonElement, sinks: MutableList<Pair<String, ReceiveChannel<Any?>>>,
                               streams: List<suspend (StringBuilder) -> Unit>): Any? {
    val type = parameter.type
    val text = (json as? JsonPrimitive)?.takeIf { it.isString }?.content
    return when {
      type.classifier == SendChannel::class -> Channel<Any?>(Channel.UNLIMITED).also { sinks += parameter.name!! to it }
      type.classifier == ReceiveChannel::class || type.classifier == Flow::class -> Channel<Any?>(Channel.UNLIMITED).also { channel ->
        (json as? JsonArray)?.forEach { channel.send(decode(type.arguments[0].type!!, it)) }
        if (json is JsonArray) channel.close() else feeds[parameter.name!!] = Feed(channel, type.arguments[0].type!!, streams)
      }.let { if (type.classifier == Flow::class) it.consumeAsFlow() else it }
      text == null -> decode(type, json)
      type.classifier == UID::class && documents.path(text) in documents.documents() -> documents.documents().getValue(documents.path(text)).id.id
      type.classifier == ProtocolPath::class -> ProtocolPath.fromNioPath(documents.path(text))
      type.classifier == FileAddress::class -> address(text)
      type.classifier == FileDescriptor::class -> descriptor(text)
      type.classifier == SourcePosition::class -> SourcePosition(descriptor(text.substringBeforeLast(':')), text.substringAfterLast(':').toLong())
      type.classifier == SourceLocation::class -> text.substringAfterLast(':').split('-').let { (start, end) ->
        SourceLocation(descriptor(text.substringBeforeLast(':')), TextRange(start.toLong(), end.toLong()))
      }
      else -> decode(type, json)
    }
  }

  private fun address(path: String) = FileAddress(workspace.hostId, ProtocolPath.fromNioPath(documents.path(path)))

  private fun descriptor(path: String): FileDescriptor =
    documents.documents()[documents.path(path)]?.let { FileDescriptor.Document(it.id.id) } ?: FileDescriptor.Address(address(path))

  private fun decode(type: KType, json: JsonElement): Any? =
    SerializationContext.with(SerializationContext("console", workspace.scope, null)) {
      serialization.json.decodeFromJsonElement(serialization.serializer(type), json)
    }

  private fun elementSerializer(function: KFunction<*>, name: String): KSerializer<Any?> =
    serialization.serializer(function.parameters.first { it.name == name }.type.arguments[0].type!!)

  /**
   * Prints a value as JSON, then the items of every stream in it (each stream read to its end, or for the stream time-out,
   * after which it is cancelled unless [open] keeps it to be printed on).
   */
  @Suppress("UNCHECKED_CAST")
  private suspend fun show(value: Any?, serializer: KSerializer<Any?>, out: StringBuilder, indent: String, open: MutableList<suspend (StringBuilder) -> Unit>? = null) {
    val context = SerializationContext("console", workspace.scope, null)
    out.appendLine(indent + SerializationContext.with(context) { serialization.json.encodeToString(serializer, value) })
    for (stream in context.streams.filterIsInstance<StreamDescriptor.Producer<Any?>>()) {
      out.appendLine("$indent${stream.uid.id}:")
      val items = stream.source.produceIn(workspace.scope)
      val print: suspend (StringBuilder) -> Unit = { out -> collect(out, "$indent  ") { for (item in items) show(item, stream.serializer as KSerializer<Any?>, out, "$indent  ") } }
      print(out)
      if (open == null) items.cancel() else open += print
    }
  }

  private suspend fun collect(out: StringBuilder, indent: String, body: suspend () -> Unit) {
    if (withTimeoutOrNull(streamTimeoutMs) { body() } == null) out.appendLine("$indent(still open after $streamTimeoutMs ms)")
  }
}
