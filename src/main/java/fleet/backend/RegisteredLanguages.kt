/*
 * Returns the languages currently registered with the IntelliJ platform.
 */
package fleet.backend

import com.intellij.lang.Language
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.registeredLanguages(): Collection<Language> {
  return Language.getRegisteredLanguages()
}
