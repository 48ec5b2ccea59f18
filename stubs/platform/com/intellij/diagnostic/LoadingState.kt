// Stands in for the IDE platform: the stages of the application's start.
package com.intellij.diagnostic

enum class LoadingState {
  COMPONENTS_LOADED,
  APP_STARTED,
}
