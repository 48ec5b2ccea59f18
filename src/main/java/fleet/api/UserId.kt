/*
 * Wraps a UID as a user identifier whose serialization goes through UserIdSerializer.
 */
package fleet.api

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable(with = UserIdSerializer::class)
public data class UserId(val uid : UID)
