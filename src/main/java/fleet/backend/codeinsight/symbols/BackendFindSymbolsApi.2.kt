package fleet.backend.codeinsight.symbols

// Strips one pair of enclosing parentheses, if present.
internal fun String?.unwrapParentheses(): String? {
  if (this == null) return null
  if (!startsWith("(")) return this
  if (!endsWith(")")) return this
  // A lone "(" fails the end check; "()" yields an empty string.
  return substring(1, length - 1)
}
