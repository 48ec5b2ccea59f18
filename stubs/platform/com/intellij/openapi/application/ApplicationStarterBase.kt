// Stands in for the IDE platform: a starter that takes one of the given counts of arguments after its command name.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture

abstract class ApplicationStarterBase(private vararg val argsCount: Int) : ApplicationStarter {
  abstract val usageMessage: String

  protected abstract fun processCommand(args: List<String>, currentDirectory: String?): CompletableFuture<CliResult>

  protected open fun checkArguments(args: List<String>): Boolean =
    args.isNotEmpty() && (args.size - 1) in argsCount

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    if (!checkArguments(args)) CliResult(1, usageMessage) else processCommand(args, currentDirectory).await()
}
