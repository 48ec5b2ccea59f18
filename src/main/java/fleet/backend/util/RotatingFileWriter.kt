package fleet.backend.util

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeText

/** Writes files into [dir], keeping only the [maxFiles] newest of them: each write deletes the oldest beyond that. */
class RotatingFileWriter(private val dir: Path, private val maxFiles: Int) {
  @Synchronized
  fun writeFile(path: Path, text: String) {
    dir.createDirectories()
    path.writeText(text)
    val files = Files.list(dir).use { stream -> stream.filter { it.isRegularFile() }.toList() }
    files.sortedByDescending { it.getLastModifiedTime() }.drop(maxFiles).forEach { Files.deleteIfExists(it) }
  }
}
