/*
 * Turns every RunManager notification this listener overrides into a Unit signal on a shared
 * channel. The notifications are configuration added, removed or changed, before-run tasks
 * changed, and state loaded, so a consumer knows something changed but not what.
 */
package fleet.backend.execution

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import kotlinx.coroutines.channels.Channel

class SubscribeOnRunTaskListener(private val channel: Channel<Unit>) : RunManagerListener {
  private fun signalChange() {
    // trySend never suspends, so when the channel can't accept the element the signal is dropped
    // instead of blocking the listener.
    channel.trySend(Unit)
  }
  
  override fun beforeRunTasksChanged() = signalChange()

  override fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) = signalChange()

  override fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) = signalChange()

  override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings, existingId: String?) = signalChange()

  override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) = signalChange()

  override fun stateLoaded(runManager: RunManager, isFirstLoadState: Boolean) = signalChange()
 }
