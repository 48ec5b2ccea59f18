// Stands in for the IDE platform: how a run configuration is started (run, debug, ...), and the plain "Run" one.
package com.intellij.execution

interface Executor {
  val id: String
}
