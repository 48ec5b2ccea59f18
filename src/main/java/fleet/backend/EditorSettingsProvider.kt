/*
 * Supplies editor settings with in-place variable renaming enabled, building a new SettingsImpl on
 * each call.
 */
package fleet.backend

import com.intellij.openapi.editor.impl.SettingsImpl

private object EditorSettingsProvider : () -> SettingsImpl {
  override fun invoke(): SettingsImpl {
    return SettingsImpl().apply {
      isVariableInplaceRenameEnabled = true
    }
  }
}
