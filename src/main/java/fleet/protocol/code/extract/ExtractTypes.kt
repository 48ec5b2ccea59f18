/*
 * Holds string constants naming the variable and method extract types.
 */
package fleet.protocol.code.extract

object ExtractTypes {
  const val Variable = "variable"
  const val Method = "method"
}
