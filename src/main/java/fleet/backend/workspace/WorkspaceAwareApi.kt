package fleet.backend.workspace

import com.intellij.openapi.project.Project
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.LocationInFile
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.rpc.core.AssumptionsViolatedException
import fleet.util.UID

/** An API of the backend that works on the documents and projects of the workspace [ws]. */
abstract class WorkspaceAwareApi(protected val ws: BackendWorkspace) {
  /** Runs [action] in a read action once the project is smart; fails if indexing keeps the project dumb. */
  suspend fun <T> smartReadActionNoWaiting(project: Project, action: () -> T): T = fleet.backend.smartReadActionNoWaiting(project, action)

  /** The workspace document that [file] names; a file given by its address has none. */
  protected fun FileDescriptor.documentIdOrFail(): UID =
    (this as? FileDescriptor.Document)?.documentId ?: throw IllegalArgumentException("$this is not a workspace document")

  protected fun LocationInFile.documentIdOrFail(): UID = file.documentIdOrFail()

  @JvmName("documentIdOfFile")
  protected fun documentIdOrFail(file: FileDescriptor): UID = file.documentIdOrFail()

  @JvmName("documentIdOfLocation")
  protected fun documentIdOrFail(location: LocationInFile): UID = location.documentIdOrFail()

  /**
   * Fails with AssumptionsViolatedException when [location] names a workspace document that is not open, or a position or
   * range outside its text: the client's view of the document is not the backend's.
   */
  fun validate(location: Location) {
    val file = (location as? LocationInFile)?.file ?: location
    val documentId = (file as? FileDescriptor.Document)?.documentId ?: return
    val info = ws.documents[documentId] ?: throw AssumptionsViolatedException("Document $documentId is not open")
    val (start, end) = when (location) {
      is SourcePosition -> location.offset to location.offset
      is SourceLocation -> location.targetRange.start to location.targetRange.end
      else -> return
    }
    if (start < 0 || end > info.document.textLength) throw AssumptionsViolatedException("$location is outside of document $documentId")
  }
}
