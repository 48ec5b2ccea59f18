package fleet.backend

import fleet.backend.workspace.FleetConnection
import fleet.backend.workspace.launch
import kotlinx.coroutines.Job

private object ConnectionMonitorLauncher : (FleetConnection) -> Job {
  override fun invoke(fleetConnection: FleetConnection): Job {
    // The lambda argument goes unused; the job only runs the progress monitor.
    return fleetConnection.launch { _ ->
      FleetProgressManagerListener.runProgressMonitor()
    }
  }
}
