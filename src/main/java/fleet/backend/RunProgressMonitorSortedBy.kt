package fleet.backend

/**
 * Orders map entries by their task's creation time (createdAt); non-entries throw ClassCastException.
 */
class RunProgressMonitorSortedBy<T>: Comparator<T> {

  @Suppress("FunctionName")
  override fun compare(a: T, b: T): Int {
    return compareValues((a as Map.Entry<*, FleetBackendTask>).value.createdAt, (b as Map.Entry<*, FleetBackendTask>).value.createdAt)
  }
}
