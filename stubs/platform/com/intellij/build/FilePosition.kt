// Stands in for the IDE platform: a 0-based position in a file that a build message points at.
package com.intellij.build

import java.io.File

class FilePosition(val file: File, val startLine: Int, val startColumn: Int)
