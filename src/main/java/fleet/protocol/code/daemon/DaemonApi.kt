/*
 * Declares the RPC contract for analysing open documents, its serializable payload types, and a
 * helper for matching dialog answers. Document status and highlights are returned as Flows, while
 * caret-based queries return a list once. Every subclass of the sealed hierarchies has a
 * @SerialName, which kotlinx.serialization uses to tell the subclasses apart when decoding.
 * applyQuickFix takes previously answered DialogInfo values, and sameDialogAs pairs them with a
 * dialog while ignoring what was chosen.
 */
package fleet.protocol.code.daemon

import andel.text.TextRange
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.api.codeinsight.CodeInsightApi
import fleet.api.codeinsight.GlobalDiff
import fleet.protocol.code.presentation.TargetPresentation
import fleet.protocol.code.snippets.PlacementSnippet
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The analysis of open documents: its status, the highlights it finds, identifier highlighting at a caret, and the
 * quick fixes (intentions) available at a position with their application.
 */
interface DaemonApi : CodeInsightApi {
  /**
   * Returns a stream of status values for the document rather than a single answer.
   */
  suspend fun documentStatus(documentId: UID): Flow<DaemonStatus>

  /**
   * Each element of the flow is a whole List, so highlights arrive in batches rather than one at a
   * time.
   */
  suspend fun highlights(documentId: UID): Flow<List<Highlight>>

  suspend fun highlightIdentifiers(position: SourcePosition): List<IdentifierHighlight>

  suspend fun getIntentions(position: SourcePosition): List<QuickFix>

  /** Applies [fix]; the [dialogs] answer, in order, the dialogs that the fix opens. */
  suspend fun applyQuickFix(position: SourcePosition, fix: QuickFix, dialogs: List<DialogInfo>): QuickFixResponse

  @Serializable
  data class IdentifierHighlight(val location: SourceLocation, val kind: IdentifierHighlightKind)

  @Serializable
  enum class IdentifierHighlightKind { TEXT, READ, WRITE }

  @Serializable
  data class QuickFix(val text: String, val id: UID?)

  /** What a fix did ([diff]), what the client should do next ([actions]), and the dialogs it asked. */
  @Serializable
  data class QuickFixResponse(val diff: GlobalDiff?, val actions: List<QuickFixResponseAction>, val dialogs: List<DialogInfo>)

  /**
   * The four subclasses below are decoded by their serial names, for example "EditorHint".
   */
  @Serializable
  sealed class QuickFixResponseAction

  @Serializable
  @SerialName("EditorHint")
  data class EditorHint(val text: String, val isImportant: Boolean) : QuickFixResponseAction()

  @Serializable
  @SerialName("NavigateAction")
  data class NavigateAction(val location: SourceLocation) : QuickFixResponseAction()

  @Serializable
  @SerialName("RunSnippetSession")
  data class RunSnippetSession(val snippet: PlacementSnippet) : QuickFixResponseAction()

  @Serializable
  @SerialName("SetCaretSelection")
  data class SetCaretSelection(val location: SourceLocation) : QuickFixResponseAction()

  /**
   * settings lists the dialog's controls in order; the value of each control is the answer given.
   */
  @Serializable
  data class DialogInfo(val message: String?, val title: String?, val settings: List<DialogSetting>)

  /** A control of a dialog; `value` is what the user chose. */
  @Serializable
  sealed class DialogSetting {
    @Serializable
    @SerialName("Checkbox")
    data class Checkbox(val title: String, val value: Boolean) : DialogSetting()

    /**
     * value defaults to a one-element list holding defaultIndex, so defaultIndex 2 gives [2];
     * because it is a list, several indices can be chosen.
     */
    @Serializable
    @SerialName("MainChoice")
    data class MainChoice(
      val title: String,
      val defaultIndex: Int,
      val choices: List<TargetPresentation>,
      val value: List<Int> = listOf(defaultIndex),
    ) : DialogSetting()

    /**
     * Has the same shape as MainChoice, but as a separate class it never equals a MainChoice with
     * the same fields and is decoded by its own serial name.
     */
    @Serializable
    @SerialName("SideChoice")
    data class SideChoice(
      val title: String,
      val defaultIndex: Int,
      val choices: List<TargetPresentation>,
      val value: List<Int> = listOf(defaultIndex),
    ) : DialogSetting()

    @Serializable
    @SerialName("TextField")
    data class TextField(val title: String, val value: String) : DialogSetting()
  }

  @Serializable
  sealed class Highlight {
    /**
     * Every highlight covers a text range; each subclass adds what is shown there.
     */
    abstract val range: TextRange

    @Serializable
    @SerialName("CodeVisionInfo")
    data class CodeVisionInfo(override val range: TextRange, val data: List<CodeVisionElementData>) : Highlight()

    /** A problem: [severity] names its level. */
    @Serializable
    @SerialName("Markup")
    data class Markup(override val range: TextRange, val severity: String, val description: String?) : Highlight()

    @Serializable
    @SerialName("SemanticHighlight")
    data class SemanticHighlight(override val range: TextRange, val textAttributesKey: String) : Highlight()
  }

  /** An entry shown above a declaration. */
  @Serializable
  sealed class CodeVisionElementData {
    @Serializable
    @SerialName("Execution")
    data class ExecutionCodeVisionElementData(val text: String) : CodeVisionElementData()

    /**
     * This class and the two count classes after it carry only a number, no text.
     */
    @Serializable
    @SerialName("SubCount")
    data class SubCountCodeVisionElementData(val count: Int) : CodeVisionElementData()

    @Serializable
    @SerialName("SuperCount")
    data class SuperCountCodeVisionElementData(val count: Int) : CodeVisionElementData()

    @Serializable
    @SerialName("UsagesCount")
    data class UsagesCountCodeVisionElementData(val count: Int) : CodeVisionElementData()

    @Serializable
    @SerialName("Whatever")
    data class WhateverCodeVisionElementData(val text: String) : CodeVisionElementData()
  }
}

/**
 * Declared at top level, outside DaemonApi; like any enum it is serialized by its constant name.
 */
@Serializable
enum class DaemonStatus { ANALYZING, UPDATE }

/** A recorded dialog answers [other] when both show the same message, title and controls, whatever was chosen. */
fun DaemonApi.DialogInfo.sameDialogAs(other: DaemonApi.DialogInfo): Boolean =
  message == other.message && title == other.title && settings.map { it.unanswered() } == other.settings.map { it.unanswered() }

/**
 * Resets only the answer field and keeps title, defaultIndex and choices. For example,
 * Checkbox("Save", true) and Checkbox("Save", false) both become Checkbox("Save", false) and so
 * match. Two MainChoices that differ in defaultIndex still differ after the reset. The when has no
 * else branch, so adding a DialogSetting subclass fails to compile until it gets a branch here.
 */
private fun DaemonApi.DialogSetting.unanswered(): DaemonApi.DialogSetting = when (this) {
  is DaemonApi.DialogSetting.Checkbox -> copy(value = false)
  is DaemonApi.DialogSetting.MainChoice -> copy(value = emptyList())
  is DaemonApi.DialogSetting.SideChoice -> copy(value = emptyList())
  is DaemonApi.DialogSetting.TextField -> copy(value = "")
}
