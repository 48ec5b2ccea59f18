// TEMPORARY placeholders until the service branches merge; the lead removes this file
// (Kotlin allows one package a file: the placeholders of fleet.backend.debug; the others are in stubs/pending/PendingServices*.kt)
@file:Suppress("UNUSED_PARAMETER")

package fleet.backend.debug

import fleet.backend.workspace.BackendWorkspace
import fleet.rpc.FleetApi

class XDebugBackendService(ws: BackendWorkspace) : FleetApi
