// Stands in for the IDE platform: a container whose services can be asked for without blocking.
package com.intellij.openapi.components

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

interface ComponentManagerEx {
  fun <T : Any> getServiceAsync(serviceClass: Class<T>): Deferred<T> =
    CompletableDeferred((this as ComponentManager).getService(serviceClass))
}
