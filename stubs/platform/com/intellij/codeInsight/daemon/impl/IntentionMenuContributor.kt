// Stands in for the IDE platform: a contributor of entries to the intention menu, registered at com.intellij.intentionMenuContributor.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.extensions.ExtensionPointName

interface IntentionMenuContributor {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<IntentionMenuContributor> = ExtensionPointName.create("com.intellij.intentionMenuContributor")
  }
}
