// Stands in for a language plugin of the host: the stand-in language's duplicate scope, registered at the plugin's
// com.jetbrains.clones.duplicateScope: white space and comments are noise, every other node weighs one; identifiers (and,
// when set, literals) hash by their type. Its index settings are an application state; its pages edit them and the
// inspection's minimum size.
package host.plain

import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode
import com.intellij.lang.LighterASTTokenNode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.options.Configurable
import com.intellij.ui.layout.panel
import com.intellij.util.xmlb.XmlSerializerUtil
import com.jetbrains.clones.configuration.DuplicateIndexConfiguration
import com.jetbrains.clones.configuration.DuplicateInspectionConfiguration
import com.jetbrains.clones.configuration.DuplicateLanguageState
import com.jetbrains.clones.configuration.DuplicatesBundle
import com.jetbrains.clones.core.LightAstNodeHasher
import com.jetbrains.clones.index.HashFragmentIndex
import com.jetbrains.clones.languagescope.DuplicateScope
import com.jetbrains.clones.languagescope.common.ValidatableField
import javax.swing.JCheckBox
import javax.swing.JComponent

@State(name = "PlainTokensDuplicateIndex", storages = [Storage("duplicates.xml")])
class PlainTokensDuplicateIndexSettings : PersistentStateComponent<DuplicateLanguageState> {
  private val state = DuplicateLanguageState()

  override fun getState(): DuplicateLanguageState = state

  override fun loadState(state: DuplicateLanguageState) = XmlSerializerUtil.copyBean(state, this.state)
}

class PlainTokensDuplicateScope : DuplicateScope() {
  private val settings: DuplicateLanguageState get() = indexSettings

  override val languageName: String get() = PlainTokensLanguage.id

  override val indexConfiguration: DuplicateIndexConfiguration get() = settings

  override fun createDefaultConfiguration() = DuplicateInspectionConfiguration(DEFAULT_MIN_SIZE)

  override fun isNoise(ast: LighterAST, node: LighterASTNode): Boolean =
    PlainTokenTypes.WHITE_SPACES.contains(node.tokenType) || PlainTokenTypes.COMMENTS.contains(node.tokenType)

  override fun weightOf(ast: LighterAST, node: LighterASTNode): Int = 1

  override fun createHasher(ast: LighterAST): LightAstNodeHasher = object : LightAstNodeHasher(ast, this) {
    override fun isAnonymized(token: LighterASTTokenNode): Boolean =
      (token.tokenType == PlainTokenTypes.IDENTIFIER && settings.anonymizeIdentifiers) ||
      (PlainTokenTypes.LITERALS.contains(token.tokenType) && settings.anonymizeLiterals)
  }

  override fun createConfigurationPanel(configuration: DuplicateInspectionConfiguration): JComponent {
    val field = sizeField(configuration.minSize) { configuration.minSize = it }
    return panel { row(DuplicatesBundle.getMessage("duplicate.settings.minSize")) { field() } }
  }

  override fun createIndexConfigurable(): Configurable = PlainTokensIndexConfigurable()

  private companion object {
    const val DEFAULT_MIN_SIZE = 20
  }
}

/** The page of the stand-in language's index settings (registered below the duplicates.index page, and shown in it). */
class PlainTokensIndexConfigurable : Configurable {
  private val settings: DuplicateLanguageState get() = indexSettings

  private var windowSize: ValidatableField? = null
  private val identifiers = JCheckBox(DuplicatesBundle.getMessage("duplicate.settings.anonymize.identifiers"))
  private val literals = JCheckBox(DuplicatesBundle.getMessage("duplicate.settings.anonymize.literals"))

  override fun getDisplayName(): String = PlainTokensLanguage.displayName

  override fun createComponent(): JComponent {
    val field = sizeField(settings.windowSize) {}.also { windowSize = it }
    reset()
    return panel {
      row(DuplicatesBundle.getMessage("duplicate.settings.windowSize")) { field() }
      row { identifiers() }
      row { literals() }
    }
  }

  override fun isModified(): Boolean = windowSize?.let { field ->
    (field.hasValidValue() && field.text.trim().toInt() != settings.windowSize) ||
    identifiers.isSelected != settings.anonymizeIdentifiers || literals.isSelected != settings.anonymizeLiterals
  } ?: false

  override fun apply() {
    val changed = isModified()
    windowSize?.takeIf { it.hasValidValue() }?.let { settings.windowSize = it.text.trim().toInt() }
    settings.anonymizeIdentifiers = identifiers.isSelected
    settings.anonymizeLiterals = literals.isSelected
    if (changed) HashFragmentIndex.requestRebuild()
  }

  override fun reset() {
    windowSize?.text = settings.windowSize.toString()
    identifiers.isSelected = settings.anonymizeIdentifiers
    literals.isSelected = settings.anonymizeLiterals
  }
}

/** A field for a weight from 1 to 1000 that hands each valid value to [onValid]. */
private fun sizeField(value: Int, onValid: (Int) -> Unit): ValidatableField {
  val check = { text: String -> text.trim().toIntOrNull()?.takeIf { it in 1..1000 } }
  val field = ValidatableField(value.toString(), 6) { text ->
    if (check(text) == null) DuplicatesBundle.getMessage("duplicate.settings.windowSize.invalid") else null
  }
  field.document.addDocumentListener(object : javax.swing.event.DocumentListener {
    override fun insertUpdate(e: javax.swing.event.DocumentEvent) = changed()
    override fun removeUpdate(e: javax.swing.event.DocumentEvent) = changed()
    override fun changedUpdate(e: javax.swing.event.DocumentEvent) = changed()
    fun changed() {
      check(field.text)?.let(onValid)
    }
  })
  return field
}

/** The stand-in language's index settings. */
private val indexSettings: DuplicateLanguageState
  get() = ApplicationManager.getApplication().getService(PlainTokensDuplicateIndexSettings::class.java).getState()
