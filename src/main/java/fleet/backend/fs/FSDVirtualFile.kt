package fleet.backend.fs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import fleet.api.FileAddress
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

/**
 * A file of a host's fsd, as [FSDFileSystem] serves it: its content and attributes are asked of the host each time.
 * A root has no parent and knows its own address.
 */
open class FSDVirtualFile internal constructor(
  @Volatile private var parentFile: VirtualFile?,
  @Volatile override var name: String,
  private val root: Pair<FSDFileSystem, FileAddress>?,
) : VirtualFile() {
  constructor(parent: VirtualFile, name: String) : this(parent, name, null)

  @Volatile
  internal var deleted: Boolean = false

  override val parent: VirtualFile? get() = parentFile

  override val fileSystem: VirtualFileSystem get() = root?.first ?: parentFile!!.fileSystem

  private val fsdFileSystem: FSDFileSystem get() = fileSystem as FSDFileSystem

  override val path: String get() = root?.let { toVirtualFilePath(it.second) } ?: (parentFile!!.path.trimEnd('/') + "/" + name)

  val fileAddress: FileAddress get() = root?.second ?: checkNotNull(FileAddress.fromVirtualFilePath(path)) { "$path names no file address" }

  override val isWritable: Boolean get() = fsdFileSystem.getAttributes(this)?.isWritable ?: true

  override val isDirectory: Boolean get() = false

  override val isValid: Boolean get() = !deleted

  override val children: Array<VirtualFile> get() = emptyArray()

  override val timeStamp: Long get() = fsdFileSystem.getAttributes(this)?.lastModified ?: -1

  override val length: Long get() = fsdFileSystem.getAttributes(this)?.length ?: 0

  override val inputStream: InputStream get() = fsdFileSystem.getInputStream(this)

  override fun contentsToByteArray(): ByteArray = fsdFileSystem.contentsToByteArray(this)

  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
    fsdFileSystem.getOutputStream(this)

  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
    postRunnable?.run()
  }

  override val isInLocalFileSystem: Boolean get() = !useFsdFlag

  /** With [useFsdFlag] off the file is on the backend's disk; else its path is one of the fsd NIO file system. */
  override fun toNioPath(): Path = if (!useFsdFlag) fileAddress.path.toNio() else FleetRoutingFileSystemProvider.current.getPath(path)

  internal fun moved(newParent: VirtualFile?, newName: String) {
    parentFile = newParent
    name = newName
  }
}

/**
 * A directory of a host's fsd. Its children are listed by the host, or, for a directory made in a dry run, are the
 * ones made in it.
 */
class FSDVirtualDirectory internal constructor(parent: VirtualFile?, name: String, root: Pair<FSDFileSystem, FileAddress>?) :
  FSDVirtualFile(parent, name, root) {
  constructor(parent: VirtualFile, name: String) : this(parent, name, null)

  /** The children made in this directory during a dry run (the host doesn't have it); null for a directory of the host. */
  @Volatile
  internal var dryRunChildren: List<VirtualFile>? = null

  override val isDirectory: Boolean get() = true

  override val children: Array<VirtualFile> get() = dryRunChildren?.toTypedArray() ?: (fileSystem as FSDFileSystem).children(this)
}
