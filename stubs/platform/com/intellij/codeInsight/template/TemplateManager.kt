// Stands in for the IDE platform: live templates being filled in an editor: the topic that tells when one starts, and the
// listeners of a template being edited.
package com.intellij.codeInsight.template

import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.util.messages.Topic

abstract class TemplateManager {
  companion object {
    @JvmField
    val TEMPLATE_STARTED_TOPIC: Topic<TemplateManagerListener> = Topic.create("TEMPLATE_STARTED", TemplateManagerListener::class.java)
  }
}

interface TemplateManagerListener {
  fun templateStarted(state: TemplateState)
}

interface TemplateEditingListener {
  fun templateFinished(template: Template, brokenOff: Boolean)
}

open class TemplateEditingAdapter : TemplateEditingListener {
  override fun templateFinished(template: Template, brokenOff: Boolean) {}
}
