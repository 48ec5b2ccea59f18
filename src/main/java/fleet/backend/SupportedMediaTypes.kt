/*
 * Rebuilds the backend's supported media types each time a Unit arrives on the channel, and emits
 * the whole list to the flow collector. It combines types from registered languages, language file
 * types and MediaTypeProvider extensions. If languages or file types fail to load, the error is
 * logged and that source counts as empty, so a list is still emitted.
 */
package fleet.backend

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.LanguageFileType
import fleet.api.workspace.document.MediaType
import fleet.backend.language.MediaTypeProvider
import fleet.backend.language.mediaTypes
import fleet.util.async.catching
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.FlowCollector

/**
 * consume cancels the channel when the loop ends or throws, so the caller must not reuse it
 * afterwards.
 */
internal suspend fun FlowCollector<List<MediaType>>.emitSupportedMediaTypes(unitChannel: Channel<Unit>) = unitChannel.consume {
  for (ignored in unitChannel) {
    val logger = FleetBackend.logger
    if (logger.isDebugEnabled) {
      logger.debug("Languages changed: sending new set of media types")
    }
    val languages = catching { Language.getRegisteredLanguages() }.getOrElse { e ->
      if (logger.isErrorEnabled) {
        logger.error(e, "Couldn't load registered languages")
      }
      listOf<Language>()
    }
    val fileTypes = catching { FileTypeRegistry.getInstance().registeredFileTypes }.getOrElse { e ->
      if (logger.isErrorEnabled) {
        logger.error(e, "Couldn't load registered files")
      }
      arrayOf<FileType>()
    }

    val backendMediaTypes = mutableListOf<MediaType>()
    MediaTypeProvider.EP.forEachExtensionSafe { addMediaTypes(backendMediaTypes, it) }

    // A language with id "Kotlin" adds text/kotlin, and a LanguageFileType with extension "kt"
    // adds text/kt. Other file types are dropped, and duplicates are kept.
    emit(
      languages.flatMap { language -> language.mediaTypes() + MediaType("text", language.id.lowercase()) } +
      fileTypes.mapNotNull { fileType -> (fileType as? LanguageFileType)?.defaultExtension?.let { MediaType("text", it) } } +
      backendMediaTypes
    )
  }
}

private fun addMediaTypes(types: MutableList<MediaType>, provider: MediaTypeProvider) {
  types.addAll(provider.getMediaTypes())
}
