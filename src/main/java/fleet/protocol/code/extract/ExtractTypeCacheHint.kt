/*
 * Enumerates the cache hints returned alongside available extract types: none or language.
 */
package fleet.protocol.code.extract

enum class ExtractTypeCacheHint {
  NONE,
  LANGUAGE
}
