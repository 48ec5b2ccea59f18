// Stands in for the IDE platform: a value computed on first use and kept.
package com.intellij.openapi.util

import java.util.function.Supplier

abstract class NotNullLazyValue<T : Any> {
  abstract fun get(): T

  companion object {
    @JvmStatic
    fun <T : Any> lazy(supplier: Supplier<out T>): NotNullLazyValue<T> = object : NotNullLazyValue<T>() {
      private val value by kotlin.lazy { supplier.get() }

      override fun get(): T = value
    }
  }
}
