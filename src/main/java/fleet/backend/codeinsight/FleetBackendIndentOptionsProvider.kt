/*
 * Supplies one shared indent setting for every file, set through the companion.
 */
package fleet.backend.codeinsight

import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings.IndentOptions
import com.intellij.psi.codeStyle.FileIndentOptionsProvider

/** The indent that the workspace sets for every file it formats. */
class FleetBackendIndentOptionsProvider : FileIndentOptionsProvider() {
  /**
   * Ignores settings and file, and returns null until setOptions has run.
   */
  override fun getIndentOptions(settings: CodeStyleSettings, file: PsiFile): IndentOptions? = options

  companion object {
    @Volatile
    private var options: IndentOptions? = null

    fun setOptions(tabSize: Int, useSpaces: Boolean) {
      options = IndentOptions().apply {
        TAB_SIZE = tabSize
        // Indent equals tab size, so setOptions(4, false) gives four-column indents made of tabs.
        INDENT_SIZE = tabSize
        USE_TAB_CHARACTER = !useSpaces
      }
    }
  }
}
