// Stands in for the IDE platform: a starter that the launcher runs by its id (appStarter in plugin.xml): premain, then main; a
// command line handed to the running application goes to processExternalCommandLine.
package com.intellij.openapi.application

import com.intellij.ide.CliResult

interface ApplicationStarter {
  val commandName: String?
    get() = null

  val isHeadless: Boolean
    get() = false

  fun premain(args: List<String>) {}

  fun main(args: List<String>)

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    CliResult(1, "$commandName does not take command lines")
}
