// Stands in for the IDE platform: the invoker of later runnables; a headless application opens no modal dialogs, so its modality
// never changes and the listeners are only kept.
package com.intellij.openapi.application.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityStateListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

object LaterInvocator {
  private val modalityStateListeners = CopyOnWriteArrayList<ModalityStateListener>()

  @JvmStatic
  fun addModalityStateListener(listener: ModalityStateListener, parentDisposable: Disposable) {
    modalityStateListeners.add(listener)
    Disposer.register(parentDisposable) { modalityStateListeners.remove(listener) }
  }
}
