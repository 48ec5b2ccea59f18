/*
 * Parses media type strings of the form type/subtype+syntax;name=value into a serializable value
 * and renders them back as text. get lowercases the type and subtype, splits off whatever follows
 * the last '+' as the syntax, then consumes parameters one match at a time. equals and hashCode
 * compare only the main type and subtype, so syntax and parameters never affect equality or map
 * lookups.
 */
package fleet.api.workspace.document

import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.serialization.Serializable

@Serializable
data class MediaType(
  val mainType: String,
  val subType: String,
  val syntax: String? = null,
  val parameters: Map<String, String> = emptyMap()
) {
  fun presentation(): String {
    val suffix = syntax?.let { "+$it" }.orEmpty()
    val parameterPresentation = parameters.entries.joinToString("") { (key, value) ->
      ";$key=${value.takeIfSimple() ?: "\"$value\""}"
    }
    return "$mainType/$subType$suffix$parameterPresentation"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    other as MediaType
    return mainType == other.mainType &&
           subType == other.subType
  }

  override fun hashCode(): Int {
    var result = mainType.hashCode()
    // Hashes exactly the two fields equals compares, keeping equal values in the same bucket.
    result = 31 * result + subType.hashCode()
    return result
  }

  fun getSyntaxMediaType(): MediaType =
    syntax?.let { s -> copy(mainType = "text", subType = s, syntax = null) } ?: this

  companion object {
    private const val TOKEN = "([a-zA-Z0-9-!#\$%&'*+.^_`{|}~]+)"
    private const val QUOTED = "\"([^\"]*)\""
    private val TYPE_SUBTYPE: Pattern = Pattern.compile("$TOKEN/$TOKEN")
    private val PARAMETER: Pattern = Pattern.compile(
      ";\\s*(?:$TOKEN=(?:$TOKEN|$QUOTED))?"
    )

    @JvmStatic
    @JvmName("get")
    fun get(mediaType: String): MediaType {
      val typeSubtype = TYPE_SUBTYPE.matcher(mediaType)
      // lookingAt anchors only at the start, leaving trailing text to the parameter loop.
      require(typeSubtype.lookingAt()) { "No subtype found for: \"$mediaType\"" }
      val type = typeSubtype.group(1).lowercase(Locale.US)
      val subtype = typeSubtype.group(2).lowercase(Locale.US)

      // Example: "a+b+json" yields subtype "a+b" and syntax "json".
      val plus = subtype.lastIndexOf('+')
      val mediaTypeName: String = if (plus != -1) subtype.substring(0, plus) else subtype
      val syntax: String? = if (plus != -1) subtype.substring(plus + 1) else null
      val parameters = mutableMapOf<String, String>()
      val parameter: Matcher = PARAMETER.matcher(mediaType)
      var s = typeSubtype.end()
      while (s < mediaType.length) {
        parameter.region(s, mediaType.length)
        // Any leftover text that is not a parameter throws IllegalArgumentException.
        require(parameter.lookingAt()) {
          "Parameter is not formatted correctly: \"${mediaType.substring(s)}\" for: \"$mediaType\""
        }
        val name: String? = parameter.group(1)
        if (name == null) {
          s = parameter.end()
          continue
        }
        val token = parameter.group(2)
        // Unquoted tokens wrapped in single quotes lose the quotes
        val value = when {
          token == null -> parameter.group(3)
          // Example: 'abc' becomes abc, while '' is kept as is.
          token.startsWith("'") && token.endsWith("'") && token.length > 2 -> token.substring(1, token.length - 1)
          else -> token
        }
        val nextSearchIndex = parameter.end()
        s = nextSearchIndex
        // Names are lowercased and a repeated name overwrites the earlier value.
        parameters[name.lowercase()] = value
      }

      return MediaType(
        mainType = type,
        subType = mediaTypeName,
        syntax = syntax,
        parameters = parameters
      )
    }
  }
}

private fun String.takeIfSimple(): String? =
  takeIf { it.all { x -> x in 'a'..'z' || x in 'A'..'Z' || x in '0'..'9' || x in "-!#\$%&'*+.^_`{|}~" } }
