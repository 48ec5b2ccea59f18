// Stands in for the IDE platform: a settings bean whose properties are declared with their defaults; it counts changes.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  @Volatile
  var modificationCount: Long = 0
    private set

  private inner class Property<T>(private var value: T) : ReadWriteProperty<BaseState, T> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      if (this.value != value) modificationCount++
      this.value = value
    }
  }

  protected fun property(defaultValue: Int): ReadWriteProperty<BaseState, Int> = Property(defaultValue)

  protected fun property(defaultValue: Boolean): ReadWriteProperty<BaseState, Boolean> = Property(defaultValue)
}
