/*
 * Keeps a shared state flow of backend libraries current: on every module roots change, the
 * listener rereads the project's libraries and replaces the flow's value with them.
 */
package fleet.backend.project

import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import fleet.api.BackendLibraries
import fleet.backend.workspace.getLibraries
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking

class LibrariesRootListener(private val librariesFlow: MutableStateFlow<BackendLibraries>) : ModuleRootListener {
  override fun rootsChanged(event: ModuleRootEvent) {
    runBlocking {
      librariesFlow.update { BackendLibraries(event.project.getLibraries()) }
    }
  }
}
