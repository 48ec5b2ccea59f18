/*
 * Defines two extract kinds, each paired with a lowercase string name.
 */
package fleet.backend.codeinsight

enum class IJExtractType(val apiName: String) {
  VARIABLE("variable"),
  METHOD("method")
}
