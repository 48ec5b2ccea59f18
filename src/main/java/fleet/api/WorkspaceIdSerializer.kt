/*
 * Encodes a WorkspaceId as its bare UID and decodes a UID by wrapping it.
 */
package fleet.api

import fleet.util.UID
import fleet.util.serialization.DataSerializer
import fleet.util.serialization.serializationCallbackThreadLocal

class WorkspaceIdSerializer : DataSerializer<WorkspaceId, UID>(UID.serializer())  {
  override fun fromData(data: UID): WorkspaceId = WorkspaceId(data)
  override fun toData(value: WorkspaceId): UID {
    // Lets the current thread's callback, if any, observe each id as it is encoded.
    serializationCallbackThreadLocal.get()?.invoke(value)
    return value.uid
  }
}
