// Stands in for the IDE platform: the topic on which PSI changes are announced.
package com.intellij.psi.util

import com.intellij.util.messages.Topic

interface PsiModificationTracker {
  fun interface Listener {
    fun modificationCountChanged()
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Listener> = Topic("psi modification", Listener::class.java)
  }
}
