// Stands in for the IDE platform: the listener of entering and leaving modal states.
package com.intellij.openapi.application

interface ModalityStateListener {
  fun beforeModalityStateChanged(entering: Boolean, modalEntity: Any) {}
}
