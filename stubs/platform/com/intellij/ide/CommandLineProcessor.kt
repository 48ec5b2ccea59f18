// Stands in for the IDE platform: the processor of command lines; its completed OK result.
package com.intellij.ide

import java.util.concurrent.CompletableFuture

object CommandLineProcessor {
  @JvmField
  val OK_FUTURE: CompletableFuture<CliResult> = CompletableFuture.completedFuture(CliResult(0, null))
}
