/*
 * Holds shared constants: single and double quote characters, a segment index and a variable name.
 */
package fleet.backend.codeinsight.completion

internal object Conversion {
  val quotations = "'\"".toCharArray()

  const val ZERO_SEGMENT_INDEX = 0
  const val END_VARIABLE = "END"
}
