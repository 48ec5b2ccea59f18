/*
 * Pairs a protocol WorkspaceSymbol with the navigatable PSI element it describes, so that one
 * value can be both sent to the protocol and navigated on the backend.
 */
package fleet.backend.codeinsight.symbols

import com.intellij.psi.NavigatablePsiElement
import fleet.backend.codeinsight.sourceLocation
import fleet.backend.ui.toProtocolIcon
import fleet.protocol.code.symbols.WorkspaceSymbol

/**
 * The secondary constructor takes the name from the element, then from presentableText, and uses
 * an empty string if both are null; the icon, presentableText and containerName stay null when
 * there is no presentation.
 */
data class BackendWorkspaceSymbol(
  val workspaceSymbol: WorkspaceSymbol,
  val symbol: NavigatablePsiElement
) {
  /** The symbol of a found element, as its presentation shows it (read access needed). */
  constructor(symbol: NavigatablePsiElement) : this(
    symbol.presentation.let { presentation ->
      WorkspaceSymbol(name = symbol.name ?: presentation?.presentableText ?: "",
                      presentableText = presentation?.presentableText,
                      icon = presentation?.getIcon(false).toProtocolIcon(),
                      containerName = presentation?.locationString.unwrapParentheses(),
                      location = symbol.sourceLocation())
    },
    symbol,
  )
}
