/*
 * Tracks build progresses for clients: createProgress registers one, the notify methods append
 * events to it, and subscribe and getEvents read them back. buildsFlow holds the descriptors of
 * unfinished progresses. buildEventsFlowMap holds each progress's growing event list as a state
 * flow. A progress must be created before events are emitted for it.
 */
package fleet.backend.build

import com.intellij.build.events.BuildEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import fleet.api.BuildProgressApi
import fleet.api.BuildProgressDescriptor
import fleet.api.BuildProgressEvent
import fleet.api.BuildProgressId
import fleet.api.BuildResult
import fleet.api.FileAddress
import fleet.api.FinishBuildEvent
import fleet.backend.FleetBackend
import fleet.util.UID
import io.lacuna.bifurcan.List as BLList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

class BackendBuildProgressService : BuildProgressApi {
  private val buildsFlow: MutableStateFlow<List<BuildProgressDescriptor>> = MutableStateFlow(listOf())
  internal val buildEventsFlowMap: ConcurrentHashMap<BuildProgressId, MutableStateFlow<BLList<BuildProgressEvent>>> = ConcurrentHashMap()

  override suspend fun subscribeForProgresses(): Flow<List<BuildProgressDescriptor>> {
    return buildsFlow
  }

  override suspend fun subscribe(progressId: BuildProgressId, lastEventId: Long): Flow<BuildProgressEvent> {
    return channelFlow {
      // An unknown progress has no entry, so the flow ends without events.
      val eventsFlow = buildEventsFlowMap[progressId] ?: return@channelFlow
      var nextEventId = lastEventId
      // A state flow can skip intermediate values, so one emission may bring several new events;
      // the loop sends each index from nextEventId up to the list size. For example, lastEventId 2
      // with five events sends events 2, 3 and 4. Collecting a state flow never completes, so for
      // a known progress this flow stays open.
      eventsFlow.collect { events ->
        while (nextEventId < events.size()) {
          send(events.nth(nextEventId))
          nextEventId++
        }
      }
    }
  }

  /**
   * Assumes it's a terminated build
   */
  override suspend fun getEvents(progressId: BuildProgressId, result: BuildResult?): Flow<BuildProgressEvent> {
    val flow = buildEventsFlowMap[progressId] ?: return emptyFlow()
    // Suspends until the list holds at least one event, then uses that snapshot, whose last event
    // is taken as the finish event.
    val finishEvents = flow.firstOrNull { it.size() > 0 } ?: return emptyFlow()
    val buildResult = (finishEvents.last() as FinishBuildEvent).result
    // A null result returns every event; otherwise the events are returned only when the finish
    // event's result equals the requested one.
    return if (result == null || result == buildResult) finishEvents.asFlow() else emptyFlow()
  }

  fun createProgress(configFileAddress: FileAddress, title: String): BuildProgressId {
    val descriptor =
      BuildProgressDescriptor(BuildProgressId(UID.random()),
                              configFileAddress,
                              title)
    // The events entry is stored before the descriptor is published in buildsFlow, so a client
    // that sees the new progress finds its events.
    buildEventsFlowMap[descriptor.id] = MutableStateFlow(BLList<BuildProgressEvent>())
    buildsFlow.update { it.plus(descriptor) }
    return descriptor.id
  }

  fun notifyBuildStarted(progressId: BuildProgressId) {
    emitEvent(progressId, ::notifyBuildStartedEvent)
  }

  fun notifyBuildFinished(progressId: BuildProgressId, result: BuildResult) {
    // The events stay, so the finished build's events can still be read (getEvents).
    emitEvent(progressId) { notifyBuildFinishedEvent(it, result) }
    buildsFlow.update { it.filter { it.id != progressId } }
  }

  fun notifyOutput(progressId: BuildProgressId, text: String, stdout: Boolean) {
    emitEvent(progressId) { notifyOutputEvent(it, text, stdout) }
  }

  /** Turns one event of a platform build into the events of its progress (the listener of [BackendBuildProgressListener]). */
  fun handleBuildEvent(project: Project, disposable: Disposable, buildId: Any, event: BuildEvent, details: String?) {
    BackendBuildProgressListenerSubscribeListener(disposable, project, this).invoke(buildId, event)
  }

  /**
   * The factory gets the new event's id, e.g. 3 when three events are stored. update may rerun its
   * lambda under contention, so the size is read from the list being appended to.
   */
  private fun emitEvent(progressId: BuildProgressId, buildTaskEvent: (Long) -> BuildProgressEvent) {
    val flow = buildEventsFlowMap[progressId]
    // Events for a progress that was never created are logged and dropped instead of thrown.
    if (flow == null) {
      val logger = FleetBackend.logger
      if (logger.isWarnEnabled) {
        logger.warn("Can not find build events flow for progress: $progressId")
      }
      return
    }
    // the new event's id is its index in the list
    flow.update { it.addLast(buildTaskEvent(it.size())) }
  }
}
