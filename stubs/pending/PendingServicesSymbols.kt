// TEMPORARY placeholders until the service branches merge; the lead removes this file
// (Kotlin allows one package a file: the placeholders of fleet.backend.codeinsight.symbols; the other is in stubs/pending/PendingServices.kt)
@file:Suppress("UNUSED_PARAMETER")

package fleet.backend.codeinsight.symbols

import fleet.backend.workspace.BackendWorkspace
import fleet.rpc.FleetApi

class BackendFindSymbolsApi(ws: BackendWorkspace) : FleetApi
