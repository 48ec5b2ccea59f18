/*
 * Serializers that turn four id wrappers into the value each wraps and back, via DataSerializer:
 * fromData wraps the value, toData unwraps it, and the value's own serializer goes to the base
 * class.
 */
package fleet.api

import fleet.util.UID
import fleet.util.serialization.DataSerializer
import kotlinx.serialization.builtins.serializer

class HostIdSerializer : DataSerializer<HostId, UID>(UID.serializer()) {
  override fun fromData(data: UID): HostId = HostId(data)
  override fun toData(value: HostId): UID = value.uid
}

class ProjectRootIdSerializer : DataSerializer<ProjectRootId, UID>(UID.serializer()) {
  override fun fromData(data: UID): ProjectRootId = ProjectRootId(data)
  override fun toData(value: ProjectRootId): UID = value.uid
}

class UserIdSerializer : DataSerializer<UserId, UID>(UID.serializer()) {
  override fun fromData(data: UID): UserId = UserId(data)
  override fun toData(value: UserId): UID = value.uid
}

/**
 * Unlike the other three, this id wraps a String, so the String serializer is used.
 */
class JvmSourceSetIdSerializer : DataSerializer<JvmSourceSetId, String>(String.serializer()) {
  override fun fromData(data: String): JvmSourceSetId = JvmSourceSetId(data)
  override fun toData(value: JvmSourceSetId): String = value.id
}
