/*
 * Converts between document media types and IntelliJ languages in both directions.
 */
package fleet.backend.language

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import fleet.api.workspace.document.MediaType

/**
 * Tries each lookup in order and returns the first hit; the last two treat subType as a language
 * ID, then as a file extension.
 */
fun MediaType.findLanguage(): Language? {
  return Language.findInstancesByMimeType(presentation()).firstOrNull()
         ?: Language.findInstancesByMimeType("${mainType}/$subType").firstOrNull()
         ?: Language.findInstancesByMimeType(getSyntaxMediaType().presentation()).firstOrNull()
         ?: Language.findLanguageByID(subType)
         ?: (FileTypeManager.getInstance().getFileTypeByExtension(subType) as? LanguageFileType)?.language
}

/**
 * MIME strings that MediaType.get rejects are skipped; text/<lowercased id> is always added.
 */
fun Language.mediaTypes(): Set<MediaType> = mimeTypes.mapNotNull { m -> runCatching { MediaType.get(m) }.getOrNull() }.toSet() + MediaType("text", id.lowercase())
