/*
 * Forwards build events from each opened project's sync view to the backend build progress
 * service. subscribe() registers an application-wide project-open listener, which calls
 * subscribe(project) for every project opened afterwards. That creates a per-project disposable,
 * disposing any earlier one, and attaches a listener that skips Maven builds, formats message
 * events as text and passes them to handleBuildEvent. findProgressOutputId reads tasksMapping.
 */
package fleet.backend.build

import com.intellij.build.BuildProgressObservable
import com.intellij.build.SyncViewManager
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.FileMessageEvent
import com.intellij.build.events.MessageEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.text.nullize
import fleet.api.BuildProgressApi
import fleet.api.BuildProgressId
import fleet.backend.IntellijTaskId
import fleet.backend.workspace.BackendRpcServices
import java.util.concurrent.ConcurrentHashMap

internal object BackendBuildProgressListener {
  private val subscriptions = ConcurrentHashMap<Project, Disposable>()

  /**
   * Maps IntelliJ task ids to their build progress ids and disposables.
   */
  internal val tasksMapping = ConcurrentHashMap<IntellijTaskId, Pair<BuildProgressId, Disposable>>()

  fun subscribe() {
    // The connection is not bound to any disposable, so it lasts as long as the application, and
    // projects already open when this runs are not covered.
    ApplicationManager.getApplication().messageBus.connect().subscribe(
      ProjectManager.TOPIC, object : ProjectManagerListener {
        override fun projectOpened(project: Project) {
          subscribe(project)
        }
      }
    )
  }

  /**
   * Get build progress id of the builds
   */
  fun findProgressOutputId(intellijTaskId: IntellijTaskId): BuildProgressId? = tasksMapping[intellijTaskId]?.first

  internal fun subscribe(project: Project) {
    val disposable = Disposer.newDisposable(project, "Build Events Listener Disposable")

    // put returns the previous disposable for this project, and disposing it detaches the old
    // listener, so a second subscribe for the same project does not forward each event twice.
    subscriptions.put(project, disposable)?.also(Disposer::dispose)

    // The cast throws ClassCastException if the service does not implement
    // BuildProgressObservable.
    val syncViewManager = project.getService(SyncViewManager::class.java) as BuildProgressObservable

    subscribe(project, syncViewManager, disposable)
  }

  private fun subscribe(project: Project, buildProgressObservable: BuildProgressObservable, disposable: Disposable) {
    // Both !! operators throw if the service is not registered.
    val fetchBuildProgressApi =
      BackendRpcServices.resolve(BuildProgressApi::class.qualifiedName!!)!!.instance as BackendBuildProgressService
    val listener: (Any, BuildEvent) -> Unit = listener@{ buildId, event ->
      if (isMavenBuild(buildId)) {
        return@listener
      }
      val details = if (event is MessageEvent) buildMessage(event) else event.message
      fetchBuildProgressApi.handleBuildEvent(project, disposable, buildId, event, details)
    }
    buildProgressObservable.addListener(listener, disposable)
  }

  internal fun buildMessage(message: MessageEvent): String {
    val buffer = StringBuilder()
    when (message) {
      is FileMessageEvent -> {
        val file = buildString {
          append(message.filePosition.file.toPath().toFile().path)
          // Positions are zero-based, so startLine 4 and startColumn 0 give "path:5"; a zero value
          // is left out.
          if (message.filePosition.startLine > 0) {
            append(":").append(message.filePosition.startLine + 1)
          }
          if (message.filePosition.startColumn > 0) {
            append(":").append(message.filePosition.startColumn + 1)
          }
        }
        buffer.append("$file: ")
      }
    }

    // A null, empty or whitespace-only description falls back to the short message.
    buffer.append(message.description?.nullize(nullizeSpaces = true) ?: message.message)
    buffer.append('\n')
    // Strips HTML tags, turning line breaks into newlines.
    return StringUtil.stripHtml(buffer.toString(), "\n")
  }

  internal fun isMavenBuild(buildId: Any): Boolean {
    val externalSystemTaskId = buildId as? ExternalSystemTaskId ?: return false
    // A null system id gives false, and only the exact id "MAVEN" matches.
    return externalSystemTaskId.projectSystemId?.id?.equals("MAVEN") ?: false
  }
}
