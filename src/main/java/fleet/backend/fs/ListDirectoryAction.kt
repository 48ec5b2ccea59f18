package fleet.backend.fs

import fleet.api.FileInfo
import fleet.api.ProtocolPath
import java.nio.file.Files
import java.nio.file.LinkOption

internal class ListDirectoryAction(private val path: ProtocolPath, private val withAttrs: Boolean) : () -> List<FileInfo> {
  // Symlinks are listed as links (not followed), so a caller can resolve them itself.
  override fun invoke(): List<FileInfo> = Files.newDirectoryStream(path.toNio()).use { entries ->
    entries.map { entry ->
      val attributes = if (withAttrs) FileAttributesAction(NioFsApi.toProtocolPath(entry), false)() else null
      FileInfo(entry.fileName.toString(), attributes?.isDirectory ?: Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS), attributes)
    }
  }
}
