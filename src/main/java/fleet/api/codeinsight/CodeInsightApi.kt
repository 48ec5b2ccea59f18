package fleet.api.codeinsight

import fleet.rpc.FleetApi
import kotlinx.serialization.Serializable

/** The code-insight APIs that work on the workspace's documents. */
interface CodeInsightApi : FleetApi

/** How a usage touches its symbol. */
@Serializable
enum class Access { Read, Write, ReadWrite }

/** A symbol that a search started from, as the client shows it. */
@Serializable
data class UsagesTargetPresentation(val presentableText: String, val icon: ProtocolIcon?)

/** The icons of the debugger's views. */
object DebugProtocolIcons {
  val watch: ProtocolIcon = ProtocolIcon.Id("debugger.watch")
}
