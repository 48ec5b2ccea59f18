// Stands in for the IDE platform: the family of operating system a path or command is written for.
package com.intellij.execution

enum class Platform(val fileSeparator: Char) {
  WINDOWS('\\'),
  UNIX('/'),
}
