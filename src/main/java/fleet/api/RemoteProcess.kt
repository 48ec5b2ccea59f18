/*
 * Holds one process's command line, executable, ids, status, environment and working directory as
 * a kotlinx-serializable record.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * Children nest further RemoteProcess records into a tree; parent and children may be null.
 */
@Serializable
data class RemoteProcess(
    val name: String,
    val cmd: List<String>,
    val exe: String,
    val pid: Int,
    val parent: Int?,
    val status: ProcessStatus,
    val children: List<RemoteProcess>?,
    val environ: List<String>,
    val cwd: String,
)
