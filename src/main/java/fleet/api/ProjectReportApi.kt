/*
 * Suspending RPC call that collects a report for selected file types.
 */
package fleet.api

import fleet.rpc.FleetApi

interface ProjectReportApi : FleetApi {
    suspend fun collectReport(projectRoot: ProtocolPath, fileTypes: List<ReportFileType>): ProjectReport
}
