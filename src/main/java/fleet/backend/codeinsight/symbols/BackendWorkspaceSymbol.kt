package fleet.backend.codeinsight.symbols

import com.intellij.psi.NavigatablePsiElement
import fleet.protocol.code.symbols.WorkspaceSymbol

/**
 * Pairs a protocol symbol with its PSI element; equality compares both.
 */
data class BackendWorkspaceSymbol(
  val workspaceSymbol: WorkspaceSymbol,
  val symbol: NavigatablePsiElement
)
