/*
 * Classifies a project root status: terminal means Ready, Failed or Ignored, and request-ready
 * means Ready or Configuring.
 */
package fleet.api

fun ProjectRootStatus.isTerminal() =
    this is ProjectRootStatus.Ready ||
    this is ProjectRootStatus.Failed ||
    this is ProjectRootStatus.Ignored

fun ProjectRootStatus.isReadyForRequests() =
    this == ProjectRootStatus.Ready ||
    this is ProjectRootStatus.Configuring
