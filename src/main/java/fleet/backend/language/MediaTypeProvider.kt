/*
 * Declares an extension point, found by its registered name, whose implementations each supply a
 * list of media types.
 */
package fleet.backend.language

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.api.workspace.document.MediaType

interface MediaTypeProvider {

  fun getMediaTypes(): List<MediaType>

  companion object {
    val EP: ExtensionPointName<MediaTypeProvider> = ExtensionPointName.create("fleet.backend.language.mediaTypeProvider")
  }
}
