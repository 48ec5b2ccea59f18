/*
 * Holds a hostname and port as a serializable value type with structural equality.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
public data class DiagnosticsConnectionInfo(val hostname: String, val port: Int)
