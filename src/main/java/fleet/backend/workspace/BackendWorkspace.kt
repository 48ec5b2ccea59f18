/*
 * Mirrors a workspace's open documents on the backend and keeps the projects opened for its roots.
 * syncWithSnapshot replaces the whole document set and resets the clocks. processBroadcast applies
 * each transaction's events in order and then advances the clocks for the sending client. All
 * document state goes through one DocumentInfoManager, and projects live in a concurrent map that
 * openProject fills.
 */
package fleet.backend.workspace

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import fleet.api.BackendLibraries
import fleet.api.BackendStatus
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.topology.ExternalProvider
import fleet.api.topology.TopologyEndpointApi
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightSubscription
import fleet.api.workspace.CodeInsightTransaction
import fleet.backend.fs.findVirtualFile
import fleet.backend.fs.fromPathOnRemote
import fleet.backend.fs.toVirtualFilePath
import fleet.backend.writeAction
import fleet.backend.language.findLanguage
import fleet.rpc.client.FleetClient
import fleet.rpc.client.durable
import fleet.rpc.client.proxy
import fleet.rpc.core.WORKSPACE_ADDRESS
import fleet.util.TimeoutShutdownDSL
import fleet.util.TimedShutdown
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import io.ktor.client.engine.HttpClientEngine
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold

/**
 * The backend's side of one workspace: the documents the workspace has open (kept in step with its transactions), the
 * projects opened for its roots, and the connection that serves the backend's APIs to it.
 */
class BackendWorkspace internal constructor(
  val httpClientEngine: HttpClientEngine,
  private val clocks: BackendClocks,
  private val maintenanceScope: CoroutineScope,
  private val connectionLifetime: LifetimeSource,
) : TimedShutdown {
  companion object {
    val logger: KLogger = KLoggers.logger(BackendWorkspace::class)

    /** Follows the providers that the workspace announces and keeps [topologyFlow] to those that serve a file system. */
    suspend fun listenFsApiServices(client: FleetClient, topologyFlow: MutableStateFlow<PersistentMap<HostId, FsdBackendInfo>>) {
      // runningFold keeps the latest provider per description UID, so a provider announced twice
      // replaces its earlier entry. Every fold result, starting with the empty map, reaches the
      // collector as a full list.
      durable {
        client.api.proxy<TopologyEndpointApi>(WORKSPACE_ADDRESS).subscribe()
          .runningFold(emptyMap<UID, ExternalProvider>()) { providers, provider -> providers + (provider.description.uid to provider) }
          .map { it.values.toList() }
          .collect(BackendWorkspaceTopologyCollector(topologyFlow, client))
      }
    }
  }

  /**
   * Keyed by root id, and openProject overwrites any earlier entry for the same id.
   */
  val projects: MutableMap<ProjectRootId, FleetBackendProject> = ConcurrentHashMap()

  internal val documentManager = DocumentInfoManager()

  val documents: Map<UID, DocumentInfo> get() = documentManager.documents

  override val debugName: String = "BackendWorkspace"

  override val shutdownContext: CoroutineContext = EmptyCoroutineContext

  /**
   * Hands this workspace, its maintenance scope and its connection lifetime to the shutdown steps.
   */
  override val shutdownSequence: TimeoutShutdownDSL.() -> Unit = { BackendWorkspaceShutdownSequence(maintenanceScope, connectionLifetime, this@BackendWorkspace)(this) }

  /**
   * Fails with an error when the id is not open. The project is the first whose content roots
   * contain the document's file, and it is null when the document has no file or no project holds
   * it.
   */
  fun findDocument(documentId: UID): Pair<DocumentInfo, Project?> {
    val info = documents[documentId] ?: error("Document $documentId is not open")
    val file = FileDocumentManager.getInstance().getFile(info.document)
    val project = file?.let { f -> projects.values.map { it.ijProject }.firstOrNull { p -> p.contains(f) } }
    return info to project
  }

  /**
   * Reverse lookup from a platform document to its workspace id; null for a document never
   * registered here.
   */
  fun findWsDocumentId(document: Document): UID? = documentManager.ijDocuments[document]

  fun isDocumentRegistered(documentId: UID): Boolean = documentId in documentManager.documents

  fun lastDocumentEditId(documentId: UID): UID? = documents[documentId]?.lastEditId

  /**
   * Opens a project for the root [id] (stored under the system folder, which the platform's file system reaches on the backend's
   * own host: through its fsd with useFsd) and lets [configure] give it its modules.
   */
  fun openProject(id: ProjectRootId, configure: (Project) -> Unit): FleetBackendProject {
    // Each root gets its own folder, system path/fleet/projects/id. createDirectories also
    // succeeds when the folder already exists.
    val storage = Files.createDirectories(Paths.get(PathManager.getSystemPath(), "fleet", "projects", id.toString()))
    // The local folder becomes an address on the backend's host and then a virtual file path, so
    // the project is opened by the path the platform's file system uses for that host. The !!
    // fails if no address can be built.
    val dir = Paths.get(toVirtualFilePath(FileAddress.fromPathOnRemote(globalFleetConnection.backendHostId, storage.toString())!!))
    val ijProject = requireNotNull(ProjectManagerEx.getInstanceEx().openProject(dir, configure)) { "Cannot open a project in $dir" }
    // The root carries FileAddress.INVALID and the project starts READY with empty libraries. Its
    // scope takes the maintenance context with a fresh SupervisorJob, so one failing coroutine
    // does not cancel its siblings.
    val project = FleetBackendProject(ProjectRoot(id, FileAddress.INVALID, "intellij", null), CoroutineScope(maintenanceScope.coroutineContext + SupervisorJob()),
                                      MutableStateFlow(BackendLibraries()), MutableStateFlow(BackendStatus.READY),
                                      MutableStateFlow(null), ijProject)
    projects[id] = project
    return project
  }

  fun closeProject(id: ProjectRootId) {
    // Blocks the caller until the close has run on the dispatch thread.
    ApplicationManager.getApplication().invokeAndWait { CloseProjectLambda(this, id)() }
  }

  /** Replaces the open documents by those of the workspace's [state], and the clock by its clock. */
  suspend fun syncWithSnapshot(state: CodeInsightSubscription) {
    // Documents absent from the snapshot are removed first. Each remaining one is then updated in
    // place or opened anew: for example, open {a, b} with snapshot {b, c} removes a, updates b and
    // opens c.
    val snapshotIds = state.documents.map { it.id.id }.toSet()
    (documents.keys - snapshotIds).forEach { documentManager.remove(it) }
    for (document in state.documents) {
      val info = documents[document.id.id]
      if (info != null) writeAction(BackendWorkspaceSyncSnapshotAction(info, document)) else openDocument(document)
    }
    clocks.reset(state.vectorClock)
  }

  /** Applies one transaction of the workspace to the open documents, then counts it in the clock. */
  fun processBroadcast(tx: CodeInsightTransaction) {
    // Events apply in order, so a document opened earlier in the same transaction is found by a
    // later change.
    for (event in tx.events) {
      when (event) {
        is CodeInsightEvent.DocumentOpened -> openDocument(requireNotNull(event.document) { "$event carries no document" })
        is CodeInsightEvent.DocumentChanged -> {
          // A change to a document that is not open throws. Earlier events stay applied and the
          // clock is not advanced.
          val info = documents[event.documentId.id] ?: error("Document ${event.documentId} is not open")
          writeAction { info.document.change(DocumentChangeApplier(event, info.document)) }
          info.timestamp = event.timestamp
          info.lastEditId = event.lastEditId
        }
        is CodeInsightEvent.DocumentSaved -> documents[event.documentId.id]?.timestamp = event.timestamp
        is CodeInsightEvent.DocumentProfileChanged -> writeAction(ChangeDocumentProfileAction(event, this))
        is CodeInsightEvent.DocumentClosed -> documentManager.remove(event.documentId.id)
        is CodeInsightEvent.EditorOpened, is CodeInsightEvent.EditorClosed -> {}
      }
    }
    // Advanced once per transaction, whatever the number of events.
    clocks.advance(tx.clientId)
  }

  private fun openDocument(document: CodeInsightDocument) {
    val id = document.id.id
    val location = document.location
    val language = document.mediaType?.findLanguage()
    // Imaginary locations skip the file lookup and always end in createImaginaryDocument.
    val file = if (location.imaginary) null else location.fileAddress.findVirtualFile()
    // With a file and a language, CreateDocumentLambda builds the document. With only a file, the
    // platform's document for it is reused and brought to the workspace text. A null result, or no
    // file at all, falls back to an imaginary document.
    val ijDocument = when {
      file != null && language != null -> writeAction(CreateDocumentLambda(file, location, language, document.text))
      file != null -> writeAction { FileDocumentManager.getInstance().getDocument(file)?.also { it.setTextIfNeeded(document.text) } }
      else -> null
    } ?: createImaginaryDocument(location.fileAddress, language, document.text)
    // Every document opened here is tagged read-only before it is registered.
    ijDocument.putUserData(fleetReadOnlyKey, Unit)
    documentManager.add(id, DocumentInfo(id, ijDocument, location.fileAddress, CompletableDeferred(), document.timestamp, document.lastEditId))
  }

  /**
   * A file belongs to a project when its path equals a content root or lies below one. The slash
   * keeps /a/bc outside root /a/b.
   */
  private fun Project.contains(file: VirtualFile): Boolean =
    ProjectRootManager.getInstance(this).contentRoots.any { root -> file.path == root.path || file.path.startsWith(root.path + "/") }
}
