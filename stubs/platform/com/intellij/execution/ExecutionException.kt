// Stands in for the IDE platform: a failure to start or run a process.
package com.intellij.execution

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
