// Stands in for the IDE platform: a value known locally and (maybe later) on a run target, such as an uploaded file's path.
package com.intellij.execution.target.value

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

interface TargetValue<T> {
  fun getLocalValue(): Promise<T>

  fun getTargetValue(): Promise<T>

  companion object {
    /** The same value on both sides. */
    @JvmStatic
    fun <T> fixed(value: T): TargetValue<T> = object : TargetValue<T> {
      override fun getLocalValue(): Promise<T> = resolvedPromise(value)
      override fun getTargetValue(): Promise<T> = resolvedPromise(value)
    }
  }
}
