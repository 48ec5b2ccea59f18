/*
 * Declares the steps of an extract refactoring: list types at a position, find expressions in a
 * selection, get targets and occurrences, then apply one target.
 */
package fleet.protocol.code.extract

import fleet.api.RpcResult
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.protocol.code.daemon.DaemonApi
import fleet.rpc.FleetApi

interface ExtractApi : FleetApi {
  suspend fun getAvailableExtractTypes(position: SourcePosition): Pair<List<String>, ExtractTypeCacheHint?>?
  suspend fun getExpressions(selection: SourceLocation, type: String): RpcResult<List<SourceLocation>, in String>?
  suspend fun getTargetsAndOccurrences(expression: SourceLocation, type: String): Pair<List<ExtractTarget>, List<SourceLocation>?>?
  suspend fun applyExtract(expression: SourceLocation, type: String, target: ExtractTarget): Map<String, DaemonApi.QuickFixResponse>
}
