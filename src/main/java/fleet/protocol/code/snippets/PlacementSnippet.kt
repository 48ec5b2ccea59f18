package fleet.protocol.code.snippets

import org.jetbrains.annotations.TestOnly

@Suppress("TestOnly")
@TestOnly
fun PlacementSnippet.normalize(): PlacementSnippet {
  // Every variable name becomes empty, so snippets differing only in names become equal.
  return copy(variables = variables.map { it.copy(name = "") })
}
