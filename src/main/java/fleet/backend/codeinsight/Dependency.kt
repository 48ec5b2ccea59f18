package fleet.backend.codeinsight

/**
 * Equality covers both names in order, so (a, b) and (b, a) differ.
 */
internal data class Dependency(val from: String, val to: String)

/** Whether the edges (a variable to each variable its expression reads) make a cycle. */
internal fun List<Dependency>.buildGraphAndFindCycle(): Boolean {
  val graph = groupBy({ it.from }, { it.to })
  // false while a variable is on the current path, true once all it reads are done
  val done = HashMap<String, Boolean>()
  fun reachesCycle(name: String): Boolean {
    done[name]?.let { return !it }
    done[name] = false
    if (graph[name].orEmpty().any(::reachesCycle)) return true
    done[name] = true
    return false
  }
  return graph.keys.any(::reachesCycle)
}

/** The variables whose expressions read [name], directly or through other variables. */
internal fun findDependents(dependencies: List<Dependency>, name: String): Set<String> {
  val found = LinkedHashSet<String>()
  val pending = ArrayDeque(listOf(name))
  while (pending.isNotEmpty()) {
    val current = pending.removeFirst()
    dependencies.filter { it.to == current && found.add(it.from) }.forEach { pending.add(it.from) }
  }
  return found
}
