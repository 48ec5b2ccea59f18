// Stands in for the IDE platform: the result of a command line handed to a starter: an exit code and a message.
package com.intellij.ide

data class CliResult(val returnCode: Int, val message: String?)
