/*
 * Registers FlowSerializer for this file, which holds one empty class.
 */
@file:UseSerializers(FlowSerializer::class)

package fleet.protocol.code.navigation

import fleet.rpc.core.FlowSerializer
import kotlinx.serialization.UseSerializers

class NavigationSerializers
