/*
 * Function object that looks up one fixed element id in a completion session and returns the
 * session paired with that element.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.lookup.LookupElement

import fleet.util.UID

internal class SessionLookup(
  private val id: UID,
) : (BackendCompletionApi.CompletionSession) -> Pair<BackendCompletionApi.CompletionSession, LookupElement>? {
  override fun invoke(session: BackendCompletionApi.CompletionSession): Pair<BackendCompletionApi.CompletionSession, LookupElement>? {
    // A session without this id yields null instead of a pair.
    val element = session.elements[id] ?: return null
    return session to element
  }
}
