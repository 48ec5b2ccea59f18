// Stands in for the IDE platform: helpers over java.nio paths.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

fun Path.exists(): Boolean = Files.exists(this)

fun Path.isDirectory(): Boolean = Files.isDirectory(this)

fun Path.isFile(): Boolean = Files.isRegularFile(this)

fun Path.createDirectories(): Path = Files.createDirectories(this)

/** Deletes the file, or the folder with its content when [recursively]; a missing path is no error. */
fun Path.delete(recursively: Boolean = true) {
  if (recursively && Files.isDirectory(this)) Files.walk(this).use { s -> s.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
  else Files.deleteIfExists(this)
}

/** Copies the file, or the folder with its content, to [target]. */
fun Path.copyRecursively(target: Path) {
  Files.walk(this).use { s ->
    s.forEach { source ->
      val destination = target.resolve(relativize(source).toString())
      if (Files.isDirectory(source)) Files.createDirectories(destination) else Files.copy(source, destination)
    }
  }
}
