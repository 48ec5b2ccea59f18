package fleet.backend

/**
 * Orders map entries by their task's startingTime; non-entries throw ClassCastException.
 */
class RunProgressMonitorSortedBy1<T>: Comparator<T> {

  @Suppress("FunctionName")
  override fun compare(a: T, b: T): Int {
    return compareValues((a as Map.Entry<*, FleetBackendTask>).value.createdAt, (b as Map.Entry<*, FleetBackendTask>).value.createdAt)
  }
}
