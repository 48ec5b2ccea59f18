// Stands in for the IDE platform: a service whose state the component store loads when it is created and saves with the settings.
package com.intellij.openapi.components

interface PersistentStateComponent<T : Any> {
  fun getState(): T?

  fun loadState(state: T)

  fun noStateLoaded() {}
}
