/*
 * Models a closed, serializable set of reasons a debug query can fail, each exposing a message;
 * the session-bound variants build a default message from the session id.
 */
package fleet.protocol.debug

import kotlinx.serialization.Serializable

@Serializable
public sealed class DebugQueryFailure {
  /**
   * Nullable because only the connection and generic variants allow a null message.
   */
  public abstract val message: String?

  @Serializable
  public class SuspensionInvalidated(
    public val sessionId: DebugSessionId,
    override val message: String = "Suspension for session $sessionId wasn't found"
  ) : DebugQueryFailure()

  @Serializable
  public class ConnectionFailed(
    override val message: String? = null
  ) : DebugQueryFailure()

  @Serializable
  public class SessionClosed(
    public val sessionId: DebugSessionId,
    override val message: String = "Session $sessionId closed"
  ) : DebugQueryFailure()

  /**
   * Unlike ConnectionFailed, the message must be passed explicitly, even when null.
   */
  @Serializable
  public class Failure(
    override val message: String?
  ) : DebugQueryFailure()
}
