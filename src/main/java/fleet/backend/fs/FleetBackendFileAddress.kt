@file:JvmName("FleetBackendFileAddressKt")

package fleet.backend.fs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.backend.workspace.globalFleetConnection
import fleet.util.UID
import java.nio.file.Path

/**
 * The platform path of a file on another host: "/fsd:<host id>:<path on the host>", with '/' separators.
 * With [useFsdFlag] off every host is read from the backend's own disk, so an address is the plain local path.
 */
private const val FSD_PREFIX = "/fsd:"

/** The address of a platform path: a fsd path, or (with [useFsdFlag] off) a local absolute path; else null. */
fun FileAddress.Companion.fromVirtualFilePath(path: String?): FileAddress? = when {
  path == null -> null
  path.startsWith(FSD_PREFIX) -> path.substring(FSD_PREFIX.length).let { value ->
    val separator = value.indexOf(':')
    if (separator <= 0) null else fromPathOnRemote(HostId(UID.fromString(value.substring(0, separator))), value.substring(separator + 1))
  }
  !useFsdFlag -> fromPathOnRemote(globalFleetConnection.backendHostId, path)
  else -> null
}

fun FileAddress.Companion.fromSystemDependentFilePath(path: String): FileAddress? = fromVirtualFilePath(path.replace('\\', '/'))

/** The address of an absolute path as the host writes it ("/a/b" or "C:\a\b"); null for a relative path. */
fun FileAddress.Companion.fromPathOnRemote(hostId: HostId, path: String): FileAddress? =
  runCatching { FileAddress(hostId, ProtocolPath.of(path, if (path.startsWith("/")) Os.Linux else Os.Windows)) }.getOrNull()

fun toVirtualFilePath(fileAddress: FileAddress): String {
  val path = fileAddress.path.toString().replace('\\', '/')
  return if (useFsdFlag) "$FSD_PREFIX${fileAddress.hostId}:$path" else path
}

@JvmName("toVirtualFilePathOf")
fun FileAddress.toVirtualFilePath(): String = toVirtualFilePath(this)

fun FileAddress.toPathOnRemote(): String = path.toString()

fun String.asFileAddress(): FileAddress? = FileAddress.fromVirtualFilePath(this)

fun Path.asFileAddress(): FileAddress? = FileAddress.fromVirtualFilePath(toString().replace('\\', '/'))

/** A platform path as the file's host writes it; a path that names no address stays as it is. */
fun convertVirtualFilePathToPathOnRemote(path: String): String = path.asFileAddress()?.toPathOnRemote() ?: path

fun convertVirtualFilePathToPathOnRemote(path: Path): String = convertVirtualFilePathToPathOnRemote(path.toString())

fun fileAddress(file: VirtualFile): FileAddress? = FileAddress.fromVirtualFilePath(file.path)

@JvmName("fileAddressOf")
fun VirtualFile.fileAddress(): FileAddress? = fileAddress(this)

fun VirtualFile.toFileAddress(): FileAddress? = fileAddress(this)

/** The platform's file at the address: on the fsd file system, or (with [useFsdFlag] off) on the local one. */
fun findVirtualFile(fileAddress: FileAddress): VirtualFile? =
  VirtualFileManager.getInstance().getFileSystem(if (useFsdFlag) FSDFileSystem.PROTOCOL else LocalFileSystem.PROTOCOL)
    ?.findFileByPath(toVirtualFilePath(fileAddress))

@JvmName("findVirtualFileOf")
fun FileAddress.findVirtualFile(): VirtualFile? = findVirtualFile(this)

fun Project.rootFileAddress(): FileAddress? = basePath?.let { FileAddress.fromVirtualFilePath(it) }
