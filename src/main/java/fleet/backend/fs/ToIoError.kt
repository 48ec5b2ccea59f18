package fleet.backend.fs

import fleet.api.IOError

internal object ToIoError : (Throwable) -> IOError {
  /**
   * Every throwable maps to Other; toString keeps the class name with the message.
   */
  override fun invoke(it: Throwable): IOError = IOError.Other(it.toString())
}
