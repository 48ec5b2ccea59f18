/*
 * Turns IntelliJ build events into calls on a BackendBuildProgressService, tracked per build id. A
 * start event creates a progress entry and a child disposable, and stores both in the shared
 * BackendBuildProgressListener.tasksMapping. It also attaches a process output listener tied to
 * that disposable. Output, issue, warning and error events look up the progress id there and
 * forward their text. A finish event removes the entry, reports the result and disposes the child.
 * Events for a build with no entry are dropped, so nothing is forwarded until the start event for
 * that build id has been handled.
 */
package fleet.backend.build

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.BuildIssueEvent
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.issue.BuildIssueProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import fleet.api.BuildResult
import fleet.api.FileAddress
import fleet.backend.IntellijTaskId
import fleet.backend.fs.rootFileAddress

/**
 * Called as a plain function with the build id and the event; it keeps no state of its own, since
 * all per-build state lives in tasksMapping.
 */
internal class BackendBuildProgressListenerSubscribeListener(private val disposable: Disposable, private val project: Project, private val buildProgressApi: BackendBuildProgressService) : (Any, BuildEvent) -> Unit {
    override fun invoke(buildId: Any, buildEvent: BuildEvent) {
        val taskId = IntellijTaskId(buildId)
        when (buildEvent) {
            is StartBuildEvent -> {
                // This local shadows the constructor's disposable and is its child, so disposing
                // the outer one also releases every build still running and the process listener
                // bound to it.
                val disposable = Disposer.newDisposable(disposable, "Fleet Backend Process Disposable")
                val parentAddress = project.rootFileAddress() ?: FileAddress.INVALID
                val progressId = buildProgressApi.createProgress(parentAddress, "Build Output")
                BackendBuildProgressListener.tasksMapping.put(taskId, progressId to disposable)
                buildProgressApi.notifyBuildStarted(progressId)
                (buildEvent.buildDescriptor as? DefaultBuildDescriptor)
                    ?.processHandler?.addProcessListener(
                        ProcessOutputListener(disposable, buildProgressApi, progressId),
                        disposable
                    )
            }

            is OutputBuildEvent -> {
                // Only output whose parentId is the build id itself is forwarded; output attached
                // to nested child events is skipped.
                if (buildEvent.parentId != buildId) return
                val progressId = BackendBuildProgressListener.tasksMapping[taskId]?.first
                if (progressId != null) {
                    buildProgressApi.notifyOutput(progressId, StringUtil.stripHtml(buildEvent.message, "\n"), buildEvent.isStdOut)
                }
            }

            is BuildIssueEvent -> {
                val progressId = BackendBuildProgressListener.tasksMapping[taskId]?.first ?: return
                val issue = buildEvent.issue
                // Issues go out as stdout unless the event kind is ERROR, so a warning-level issue
                // shows as normal output.
                buildProgressApi.notifyOutput(progressId, StringUtil.stripHtml(issue.description, "\n") + "\n", stdout = buildEvent.kind != MessageEvent.Kind.ERROR)
            }

            is MessageEvent -> when (buildEvent.kind) {
                MessageEvent.Kind.WARNING -> {
                    // Warnings are only forwarded for Maven builds
                    if (!BackendBuildProgressListener.isMavenBuild(buildId)) return;
                    val progressId = BackendBuildProgressListener.tasksMapping[taskId]?.first ?: return
                    buildProgressApi.notifyOutput(progressId, BackendBuildProgressListener.buildMessage(buildEvent), stdout = false)
                }

                MessageEvent.Kind.ERROR -> {
                    val progressId = BackendBuildProgressListener.tasksMapping[taskId]?.first ?: return
                    buildProgressApi.notifyOutput(progressId, BackendBuildProgressListener.buildMessage(buildEvent), stdout = false)
                }

                else -> {}
            }

            is FinishBuildEvent -> {
                // Removing rather than reading the entry means a repeated finish event for the
                // same id finds nothing and returns early.
                val (progressId, disposable) = BackendBuildProgressListener.tasksMapping.remove(taskId) ?: return
                // Any result that is not a FailureResult is reported as Success.
                val result = when (val eventResult = buildEvent.result) {
                    is FailureResult -> {
                        // Null messages are dropped, so messages "a", null and "b" give "a\nb".
                        // "Failed" is used only when the failures list itself is null; an empty
                        // list yields an empty message.
                        val message = eventResult.failures?.mapNotNull { it.message }?.joinToString("\n") ?: "Failed"
                        val error = eventResult.failures?.map { it.error }?.firstNotNullOfOrNull { it }
                        // When the first non-null error provides a build issue, only the issue
                        // description is printed, not the joined messages or a stack trace.
                        if (error is BuildIssueProvider) {
                            buildProgressApi.notifyOutput(progressId, StringUtil.stripHtml(error.buildIssue.description, "\n") + "\n", stdout = false)
                        } else {
                            buildProgressApi.notifyOutput(progressId, message + "\n", stdout = false)
                            if (error != null) {
                                buildProgressApi.notifyOutput(progressId, error.stackTraceToString() + "\n", stdout = false)
                            }
                        }
                        BuildResult.Failure
                    }

                    else -> BuildResult.Success
                }
                buildProgressApi.notifyBuildFinished(progressId, result)
                // Disposal comes after the finish notification and detaches the process output
                // listener added at start.
                Disposer.dispose(disposable)
            }

            else -> {}
        }
    }
}
