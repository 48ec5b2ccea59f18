// Stands in for the IDE platform: maps local paths to the paths where another machine sees them.
package com.intellij.util

interface PathMapper {
  fun canReplaceLocal(localPath: String): Boolean

  fun convertToRemote(localPath: String): String
}
