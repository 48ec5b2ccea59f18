package fleet.util.lifetimes

/**
 * Lifetimes provide the details of when an object is valid.
 *
 * Object's lifetimes live from creation to eventual death.
 * Death is driven by one or more lifetimes. The object is considered
 * to be valid and alive (with the potential for state change) until the
 * first of the provided lifetimes ends. At that point in time, the object
 * is defunct. Any calls made to the object that will lead to state changes
 * need to be ignored. This is called terminating the lifetime.
 *
 * Another way to think of this is: lifetimes allow for "weak subscriptions"
 * in that the value returned through subscriptions might no long be valid,
 * however the subscription will be terminated (removed, cleaned up, etc)
 * when the value is no longer valid. It is up to you to manage the lifetime
 * of the value being returned.
 *
 * Lifetimes are nested such that the same logic applies. The lifetime of
 * an object might be the lifetime of another object, or a combination of many
 * lifetimes, or decoupled from any other lifetime. Nested lifetimes must still
 * be explicitly referenced by when interacting with the object.
 *
 *
 * For example:
 * - a container can live only as long as the objects it contains
 * - a view or window might only be relevant as long as an object remains a part of the UI
 * - two lifetimes might be intersected such that you can only interact with an object
 *   if the lifetime of each container is valid
 */
interface Lifetime : Lifetimed {

  /**
   * inContext reads this before running its handler, so once it is true inContext does nothing.
   */
  val isTerminated: Boolean

  /**
   * Adds an action that is invoked when this lifetime is terminated.
   *
   * @see LifetimeSource.terminate
   */
  fun add(action: () -> Unit)

  fun addIfAlive(action: () -> Unit)

  /**
   * Removes an action that is invoked when this lifetime is terminated.
   *
   * @see LifetimeSource.terminate
   */
  fun remove(action: () -> Unit)

  companion object {
    // Shared instance: isEternal compares by identity against it, and nested() registers nothing
    // on it, so sources nested under it end only through their own terminate.
    val Eternal: Lifetime = EternalLifetimeImpl()
  }
}
