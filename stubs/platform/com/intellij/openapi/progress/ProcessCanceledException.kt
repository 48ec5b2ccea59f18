// Stands in for the IDE platform: the exception that ends a computation whose progress was cancelled.
package com.intellij.openapi.progress

open class ProcessCanceledException @JvmOverloads constructor(cause: Throwable? = null) : RuntimeException(cause)
