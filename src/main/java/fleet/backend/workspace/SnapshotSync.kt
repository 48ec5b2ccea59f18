/*
 * Fetches a workspace snapshot from the gateway over RPC and applies it to the backend workspace
 * while holding the global code-change transaction flag, then feeds the snapshot's transactions
 * through a merging reducer into a collector. A first failed apply sets the shared failure flag
 * and throws TransactionNotAppliedException; a second consecutive failure exits the process.
 */
package fleet.backend.workspace

import fleet.api.workspace.CodeInsightGateway
import fleet.backend.fs.CodeChangeGuard
import fleet.rpc.client.FleetClient
import fleet.rpc.client.proxy
import fleet.rpc.core.WORKSPACE_ADDRESS
import fleet.util.async.conflateReduce
import fleet.util.withoutCausality
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess

internal class SnapshotSync(
  private val client: FleetClient,
  private val hadSnapshotReadFailure: Ref.BooleanRef,
  private val ws: BackendWorkspace,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    val gw = client.api.proxy<CodeInsightGateway>(WORKSPACE_ADDRESS)
    BackendWorkspace.logger.info { "Receiving snapshot from gateway..." }

    // The snapshot request runs outside the current causality context.
    val state = withoutCausality {
      gw.state()
    }

    BackendWorkspace.logger.info { "Received snapshot: ${state.vectorClock}" }
    // The flag must be false on entry, otherwise require throws before anything is applied.
    require(CodeChangeGuard.isInsideTransaction.compareAndSet(false, true))
    try {
      runCatching {
        ws.syncWithSnapshot(state)
      }.getOrElse { error ->
        BackendWorkspace.logger.error(error) { "Failed to apply snapshot $state" }
        // The flag lives in a Ref shared with the caller, so it survives across invocations.
        if (hadSnapshotReadFailure.element) {
          BackendWorkspace.logger.error(error) { "Failed to apply snapshot second time, exiting." }
          exitProcess(1)
        } else {
          hadSnapshotReadFailure.element = true
          throw TransactionNotAppliedException(error)
        }
      }
    }
    finally {
      require(CodeChangeGuard.isInsideTransaction.compareAndSet(true, false))
    }
    // Reset only after a successful apply, so only back-to-back failures reach exitProcess.
    hadSnapshotReadFailure.element = false

    BackendWorkspaceMap(state.txs)
      .conflateReduce(TransactionMerger())
      .collect(CodeInsightCollector<Unit>(scope, ws))
  }
}
