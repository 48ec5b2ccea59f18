/*
 * Checks that after BackendDiagnosticApiImpl.init, an error logged through the platform Logger
 * reaches a subscriber as text that starts with the log message and contains the exception with
 * its message.
 */
package fleet.backend

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendDiagnosticApiImplTest {
  @Test
  fun `errors logged after init reach the subscribers with their stack trace`() = runBlocking {
    BackendDiagnosticApiImpl.init()
    val exceptions = BackendDiagnosticApiImpl().subscribeToBackendExceptions()!!
    // UNDISPATCHED starts collecting at once on this thread, so the subscription is active before
    // anything is logged; withTimeout caps the wait at 5000 ms.
    val received = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { exceptions.first() } }
    // The warning is logged first, yet the first text received must begin with the error message,
    // so the warning is not passed to subscribers.
    Logger.getInstance(BackendDiagnosticApiImplTest::class.java).warn("only a warning")
    Logger.getInstance(BackendDiagnosticApiImplTest::class.java).error("indexing failed", IllegalStateException("broken index"))
    val text = received.await()
    assertTrue(text.startsWith("indexing failed"), text)
    assertTrue("IllegalStateException: broken index" in text, text)
  }
}
