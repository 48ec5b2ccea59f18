/*
 * Shuts down one handle and suspends until its shutdown completes.
 */
package fleet.util.async

internal suspend fun runHandleShutdown(handle: Handle<*>) {
  handle.shutdownAndWait()
}
