/*
 * Stores a DebugDocumentInfo as a JSON string in a DocumentLocation's meta map under a private key
 * and reads it back; also names shared debugger meta keys and a default breakpoint type.
 */
package fleet.protocol.debug

import fleet.api.workspace.DocumentLocation
import kotlinx.serialization.json.Json

private const val DebugDocumentInfoKey = "DebugDocumentInfoKey"

fun DocumentLocation.withDebugDocumentInfo(debugDocumentInfo: DebugDocumentInfo): DocumentLocation {
  // orEmpty lets a null meta start a fresh map, and adding the pair replaces any earlier value
  // under the key.
  return copy(meta = meta.orEmpty() + (DebugDocumentInfoKey to Json.encodeToString(DebugDocumentInfo.serializer(), debugDocumentInfo)))
}

fun DocumentLocation.debugDocumentInfo(): DebugDocumentInfo? {
  // Gives null when meta is null or lacks the key.
  return meta?.get(DebugDocumentInfoKey)?.let {
    Json.decodeFromString(DebugDocumentInfo.serializer(), it)
  }
}

const val sessionIdMetaKey = "debuggerSessionId"

const val frameIdMetaKey = "debuggerFrameId"

const val expressionIdMetaKey = "expressionId"

val defaultProtocolBreakpointType: ProtocolBreakpointType = ProtocolBreakpointType("some breakpoint...")
