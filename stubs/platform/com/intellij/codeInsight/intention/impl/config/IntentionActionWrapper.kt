// Stands in for the IDE platform: an intention registered in a plugin descriptor, wrapped so that its class is loaded
// on use; it tells the class it wraps.
package com.intellij.codeInsight.intention.impl.config

import com.intellij.codeInsight.intention.IntentionAction

class IntentionActionWrapper(private val delegate: IntentionAction) : IntentionAction by delegate {
  val implementationClassName: String get() = delegate::class.java.name
}
