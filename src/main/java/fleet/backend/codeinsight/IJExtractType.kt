package fleet.backend.codeinsight

/**
 * apiName gives each kind a lowercase string apart from its constant name.
 */
internal enum class IJExtractType(val apiName: String) {
  VARIABLE("variable"),
  METHOD("method")
}
