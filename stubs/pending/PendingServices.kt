// TEMPORARY placeholders until the service branches merge; the lead removes this file
// (Kotlin allows one package a file: the placeholders of fleet.backend.codeinsight; the other is in stubs/pending/PendingServicesSymbols.kt)
@file:Suppress("UNUSED_PARAMETER")

package fleet.backend.codeinsight

import fleet.backend.workspace.BackendWorkspace
import fleet.rpc.FleetApi

class BackendDocumentationApi(ws: BackendWorkspace) : FleetApi
class BackendElementInfoApi(ws: BackendWorkspace) : FleetApi
class BackendExtractApi(ws: BackendWorkspace) : FleetApi
class BackendFormatterApi(ws: BackendWorkspace) : FleetApi
class BackendNavigationApi(ws: BackendWorkspace) : FleetApi
class BackendParameterInfoApi(ws: BackendWorkspace) : FleetApi
class BackendRenameApi(ws: BackendWorkspace) : FleetApi
class BackendTypeHierarchyApi(ws: BackendWorkspace) : FleetApi
