package fleet.api.topology

import kotlinx.serialization.Serializable

/**
 * Bundles a ProviderDescription with its Apis; kotlinx.serialization encodes both fields.
 */
@Serializable
data class ExternalProvider(
    val description: ProviderDescription,
    val apis : Apis
)
