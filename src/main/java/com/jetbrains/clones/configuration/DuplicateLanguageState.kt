/*
 * Persists one language's duplicate-index settings through `BaseState` property delegates,
 * defaulting to window size 15 with only identifier anonymization on. `convertFromOldSettings`
 * copies each field, including the enabled flag, from a `CommonDuplicateIndexConfiguration`.
 */
package com.jetbrains.clones.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.Tag
import com.jetbrains.clones.languagescope.common.CommonDuplicateIndexConfiguration

@Tag(value = "language")
class DuplicateLanguageState : BaseState(), DuplicateIndexConfiguration {
  companion object {
    fun convertFromOldSettings(oldSettings: CommonDuplicateIndexConfiguration): DuplicateLanguageState {
      val state = DuplicateLanguageState()
      state.windowSize = oldSettings.windowSize
      state.anonymizeFunctions = oldSettings.anonymizeFunctions
      state.anonymizeIdentifiers = oldSettings.anonymizeIdentifiers
      state.anonymizeLiterals = oldSettings.anonymizeLiterals
      state.enabledIndex = oldSettings.isEnabled
      return state
    }
  }

  override var windowSize by property(15)

  var anonymizeLiterals by property(false)

  var anonymizeFunctions by property(false)

  var anonymizeIdentifiers by property(true)

  var enabledIndex by property(true)

  /**
   * `isEnabled` is only an alias: reads and writes go to the stored `enabledIndex` property.
   */
  override var isEnabled: Boolean
    get() = enabledIndex
    set(value) {
      enabledIndex = value
    }
}
