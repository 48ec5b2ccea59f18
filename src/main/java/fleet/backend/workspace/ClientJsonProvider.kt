package fleet.backend.workspace

import fleet.rpc.core.Serialization

/** Provide the captured JSON serialization. */
internal class ClientJsonProvider(private val json: Serialization) : () -> Serialization {
  /**
   * Every call returns the same instance captured at construction.
   */
  override fun invoke(): Serialization = json
}
