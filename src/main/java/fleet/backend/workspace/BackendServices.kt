/*
 * Registers RPC service factories with BackendRpcServices at two scopes: per workspace and per
 * application. For a workspace, a map from each API interface class to a factory lambda is built
 * from built-in implementations, most of which capture the workspace. Entries from extension
 * providers are then merged in, and the final map is handed to addServices with the caller's
 * lifetime. The app-level function registers filesystem and watch services that take no workspace.
 * Services are supplied as lambdas, so no implementation is constructed in this code itself.
 */
package fleet.backend.workspace

import fleet.api.AutoImportApi
import fleet.api.BackendDiagnosticApi
import fleet.api.BackendServiceApi
import fleet.api.BuildProgressApi
import fleet.api.FsApi
import fleet.api.JvmProjectModelApi
import fleet.api.LocationServiceApi
import fleet.api.ProjectRootsHookApi
import fleet.api.WatchApi
import fleet.backend.BackendDiagnosticApiImpl
import fleet.backend.BackendLocationServiceApi
import fleet.backend.BackendServiceApiImpl
import fleet.backend.FleetBackend
import fleet.backend.FleetServiceProviderEP
import fleet.rpc.FleetApi
import fleet.backend.build.BackendBuildProgressService
import fleet.backend.codeinsight.BackendCompletionApi
import fleet.backend.codeinsight.BackendDaemonApi
import fleet.backend.codeinsight.BackendDocumentationApi
import fleet.backend.codeinsight.BackendElementInfoApi
import fleet.backend.codeinsight.BackendExtractApi
import fleet.backend.codeinsight.BackendFormatterApi
import fleet.backend.codeinsight.BackendNavigationApi
import fleet.backend.codeinsight.BackendParameterInfoApi
import fleet.backend.codeinsight.BackendRenameApi
import fleet.backend.codeinsight.BackendSnippets
import fleet.backend.codeinsight.BackendTypeHierarchyApi
import fleet.backend.codeinsight.symbols.BackendFindSymbolsApi
import fleet.backend.debug.XDebugBackendService
import fleet.backend.execution.BackendJvmProjectModelService
import fleet.backend.execution.BackendRunAnythingService
import fleet.backend.execution.BackendRunTaskCollector
import fleet.backend.fs.FleetBackendWatchApi
import fleet.backend.project.BackendAutoImportService
import fleet.backend.project.FleetPackageApi
import fleet.backend.project.FleetProjectRootsHookApiImpl
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.documentation.DocumentationApi
import fleet.protocol.code.elementInfo.ElementInfoApi
import fleet.protocol.code.extract.ExtractApi
import fleet.protocol.code.formatter.FormatterApi
import fleet.protocol.code.navigation.NavigationApi
import fleet.protocol.code.navigation.TypeHierarchyApi
import fleet.protocol.code.packages.PackageApi
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import fleet.protocol.code.rename.RenameApi
import fleet.protocol.code.snippets.SnippetsApi
import fleet.protocol.code.symbols.FindSymbolApi
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.run.RunAnythingApi
import fleet.protocol.run.RunTaskCollectorApi
import fleet.util.lifetimes.Lifetime
import kotlin.reflect.KClass

/**
 * Every workspace-bound lambda below captures ws, so whatever each factory builds refers to this
 * same workspace.
 */
fun configureWSServices(ws: BackendWorkspace, serviceLifetime: Lifetime) {
  // The map must be mutable because provider entries are written into it after construction. Its
  // type does not tie a factory's result to its key's interface, so each pairing is kept correct
  // only by the entry itself.
  val map = mutableMapOf<KClass<out FleetApi>, () -> FleetApi>(
    BackendServiceApi::class to { BackendServiceApiImpl(ws) },
    LocationServiceApi::class to { BackendLocationServiceApi(ws) },
    BackendDiagnosticApi::class to { BackendDiagnosticApiImpl() },
    BuildProgressApi::class to { BackendBuildProgressService() },
    AutoImportApi::class to { BackendAutoImportService() },
    ProjectRootsHookApi::class to { FleetProjectRootsHookApiImpl(ws) },
    PackageApi::class to { FleetPackageApi() },
    ElementInfoApi::class to { BackendElementInfoApi(ws) },
    CompletionApi::class to { BackendCompletionApi(ws) },
    SnippetsApi::class to { BackendSnippets(ws) },
    DaemonApi::class to { BackendDaemonApi(ws) },
    RunTaskCollectorApi::class to { BackendRunTaskCollector(ws) },
    RunAnythingApi::class to { BackendRunAnythingService(ws) },
    JvmProjectModelApi::class to { BackendJvmProjectModelService(ws) },
    DebugBackendApi::class to { XDebugBackendService(ws) },
    DocumentationApi::class to { BackendDocumentationApi(ws) },
    FormatterApi::class to { BackendFormatterApi(ws) },
    NavigationApi::class to { BackendNavigationApi(ws) },
    ParameterInfoApi::class to { BackendParameterInfoApi(ws) },
    RenameApi::class to { BackendRenameApi(ws) },
    ExtractApi::class to { BackendExtractApi(ws) },
    TypeHierarchyApi::class to { BackendTypeHierarchyApi(ws) },
    FindSymbolApi::class to { BackendFindSymbolsApi(ws) }
  )

  // Services contributed by providers are added on top of (and may replace) the built-in ones
  FleetServiceProviderEP.forEachExtensionSafe {
    // Providers also receive ws, so they can return factories bound to the same workspace as the
    // built-in ones.
    val serviceCreators = it.getServices(ws)
    for ((kClass, function) in serviceCreators) {
      // Plain assignment overwrites any existing key. If two providers return the same API class,
      // the one visited later keeps its factory.
      map[kClass] = function
    }
  }

  // Registration happens only after all providers have been merged, so it sees the final map. The
  // caller's lifetime is passed along with that map.
  BackendRpcServices.addServices(serviceLifetime, map)
}

/**
 * No workspace is involved here, and extension providers are not consulted, so only these two
 * entries are registered.
 */
fun configureAppLevelServices(serviceLifetime: Lifetime) {
  // The FsApi lambda returns the existing FleetBackend.backendFsd value. The WatchApi lambda
  // constructs a new FleetBackendWatchApi each time it is invoked.
  BackendRpcServices.addServices(serviceLifetime,
                                 mapOf(FsApi::class to { FleetBackend.backendFsd },
                                       WatchApi::class to { FleetBackendWatchApi() },
                                       ))

}
