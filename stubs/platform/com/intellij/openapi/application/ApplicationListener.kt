// Stands in for the IDE platform: a listener of the application's write actions.
package com.intellij.openapi.application

interface ApplicationListener {
  fun beforeWriteActionStart(action: Any) {}

  fun writeActionStarted(action: Any) {}

  fun writeActionFinished(action: Any) {}

  fun afterWriteActionFinished(action: Any) {}
}
