/*
 * Builds, only when invoked, an error message naming the requested document.
 */
package fleet.backend.codeinsight

import fleet.backend.workspace.DocumentInfo

class MissingPsiFileMessage(private val docInfo: DocumentInfo): Function0<String> {
  override fun invoke(): String {
    return "There should have been a file for the requested document " + docInfo.document + " "
  }
}
