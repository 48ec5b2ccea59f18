/*
 * A serializable Location variant wrapping one FileAddress, compared by value as a data class.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer from the fileAddress constructor property.
 */
@Serializable
public data class Directory(val fileAddress: FileAddress) : Location
