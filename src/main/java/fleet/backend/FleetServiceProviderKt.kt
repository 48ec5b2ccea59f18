/*
 * Declares the extension point through which FleetServiceProvider implementations are registered
 * and looked up.
 */
@file:JvmName("FleetServiceProviderKt")

package fleet.backend

import com.intellij.openapi.extensions.ExtensionPointName

val FleetServiceProviderEP = ExtensionPointName.create<FleetServiceProvider>("fleet.backend.serviceProvider")
