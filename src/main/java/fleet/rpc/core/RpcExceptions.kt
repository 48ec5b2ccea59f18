package fleet.rpc.core

/** The connection under a transport failed or closed. */
class TransportDisconnectedException(message: String, cause: Throwable?) : RuntimeException(message, cause)

/** A call was made under assumptions that the provider found violated. */
class AssumptionsViolatedException(message: String?) : RuntimeException(message)

/** The service threw [className] with [message]; the caller gets this in its place. */
class RemoteCallException(val className: String, message: String?) : RuntimeException("$className: $message") {
  internal val remoteMessage: String? = message
}

internal fun Throwable.toFailureInfo(): FailureInfo =
  FailureInfo(if (this is RemoteCallException) className else this::class.java.name,
              if (this is RemoteCallException) remoteMessage else message, stackTraceToString())

internal fun FailureInfo.toException(): Throwable = when (className) {
  AssumptionsViolatedException::class.java.name -> AssumptionsViolatedException(message)
  else -> RemoteCallException(className, message)
}
