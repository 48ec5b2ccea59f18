/*
 * Extends the platform's file type detection so that, for a file stored on another host, that host
 * detects the charset and it is set on the file before standard detection runs. Every path still
 * returns the superclass result, so only the charset is affected.
 */
package fleet.backend.fs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.impl.FileTypeManagerImpl
import com.intellij.openapi.vfs.VirtualFile
import fleet.api.DetectedCharset
import fleet.backend.FleetBackend
import java.nio.charset.Charset

class FleetFileTypeManager : FileTypeManagerImpl() {
  override fun internalContinueToDetectFileTypeByFile(
    file: VirtualFile,
    content: ByteArray?,
    fileTypeByName: FileType?,
  ): FileType {
    // A set charset or supplied content skips the remote call, so an existing charset is never
    // overwritten.
    if (!useFsdFlag ||
        file.isDirectory ||
        file.isCharsetSet ||
        content != null) {
      return super.internalContinueToDetectFileTypeByFile(file, content, fileTypeByName)
    }
    val fileAddress = fileAddress(file) ?: return super.internalContinueToDetectFileTypeByFile(
      file, content, fileTypeByName)
    // Files on the backend's own host need no remote call.
    if (fileAddress.hostId == FleetBackend.backendFsd.hostId) {
      return super.internalContinueToDetectFileTypeByFile(
        file, content, fileTypeByName)
    }

    // The file lives on another host: ask that host to detect its charset and apply it.
    fsRpcCall(fileAddress.hostId, MissingFsdStrategy.Null) { fsd ->
      fsd.detectCharset(fileAddress.path).getOrNull()?.let { detectedCharset ->
        file.charset = when (detectedCharset) {
          is DetectedCharset.Binary -> Charset.forName(Charsets.UTF_8.name())
          is DetectedCharset.Charset -> Charset.forName(detectedCharset.name)
          is DetectedCharset.Unknown -> Charset.forName(detectedCharset.fallbackCharset)
        }
      }
    }

    // Runs after any remote charset is applied; a binary result is stored as UTF-8, and no result
    // leaves the charset unchanged.
    return super.internalContinueToDetectFileTypeByFile(file, content, fileTypeByName)
  }
}
