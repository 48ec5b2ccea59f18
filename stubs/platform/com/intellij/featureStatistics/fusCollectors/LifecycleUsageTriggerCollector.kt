// Stands in for the IDE platform: the usage statistics of the IDE's life cycle; a headless host with no statistics records nothing.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  @JvmStatic
  fun onIdeStart() {}
}
