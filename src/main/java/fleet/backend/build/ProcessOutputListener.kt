/*
 * Forwards each chunk of a process's output to the build progress service under one progress id,
 * and disposes the process's disposable once the process terminates. Reading the output depends on
 * two call sites that are linked lazily on first use. Both are linked through one shared bootstrap
 * handle found on StringDecoder. Linking checks the site's target type, and failures surface as
 * linkage errors.
 */
package fleet.backend.build

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import fleet.api.BuildProgressId
import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException

internal class ProcessOutputListener(
  private val processDisposable: Disposable,
  private val buildProgressApi: BackendBuildProgressService,
  private val fleetProgressId: BuildProgressId,
) : ProcessListener {
  override fun startNotified(event: ProcessEvent) {
  }

  override fun processTerminated(event: ProcessEvent) {
    // Nothing else is torn down here; startNotified is left empty, so termination is the only
    // event with a side effect.
    Disposer.dispose(processDisposable)
  }

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    val marker = decodeString(1207782360544247672L, SITE_KEY)
    val text: String
    val stderr: Boolean
    try {
      text = event.text
      val isStderr = ProcessOutputType.isStderr(outputType)
      // A non-null decoded marker flips the stream kind
      stderr = if (marker != null) !isStderr else isStderr
    } catch (e: RuntimeException) {
      // Any RuntimeException from reading the text or classifying the stream is replaced by what
      // the exception site returns, and that is thrown instead.
      throw translateException(e, 1406045257212853147L, SITE_KEY)
    }
    // The last argument is true for stdout and false once stderr is set.
    buildProgressApi.notifyOutput(fleetProgressId, text, !stderr)
  }
}

private const val SITE_KEY = 104613103538461L

// Bootstrap method shared by the dynamically linked call sites below
private val bootstrapHandle: MethodHandle by lazy {
  try {
    MethodHandles.lookup().findStatic(
      StringDecoder::class.java,
      "a",
      MethodType.methodType(
        CallSite::class.java,
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java,
      ),
    )
  } catch (e: ReflectiveOperationException) {
    throw linkageFailure(e)
  }
}

/**
 * Linked on first access with the type (long, long) -> String used by decodeString.
 */
private val decodeSite: CallSite by lazy {
  linkSite(MethodType.methodType(String::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE))
}

private val exceptionSite: CallSite by lazy {
  linkSite(MethodType.methodType(RuntimeException::class.java, Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE))
}

private fun decodeString(key: Long, siteKey: Long): String? =
  decodeSite.target.invokeWithArguments(key, siteKey) as String?

private fun translateException(error: Any, key: Long, siteKey: Long): RuntimeException =
  exceptionSite.target.invokeWithArguments(error, key, siteKey) as RuntimeException

private fun linkSite(type: MethodType): CallSite =
  try {
    val made = bootstrapHandle.invokeWithArguments(MethodHandles.lookup(), "\u00d9", type)
    // Rejecting a wrong result or target type here keeps the casts in decodeString and
    // translateException from failing later with a less precise error.
    if (made !is CallSite) {
      throw ClassCastException()
    }
    if (made.target.type() != type) {
      throw WrongMethodTypeException()
    }
    made
  } catch (e: Error) {
    // Errors pass through unchanged; any other Throwable is wrapped as BootstrapMethodError.
    throw e
  } catch (t: Throwable) {
    throw BootstrapMethodError(t)
  }

private fun linkageFailure(thrown: ReflectiveOperationException): LinkageError {
  (thrown.cause as? LinkageError)?.let { return it }
  // For example, a NoSuchMethodException with no LinkageError cause becomes a NoSuchMethodError
  // with the same message.
  val error = when (thrown) {
    is IllegalAccessException -> IllegalAccessError(thrown.message)
    is NoSuchMethodException -> NoSuchMethodError(thrown.message)
    is NoSuchFieldException -> NoSuchFieldError(thrown.message)
    else -> IncompatibleClassChangeError(thrown.message)
  }
  // The underlying cause is attached when present, so the chain skips the reflective wrapper.
  error.initCause(thrown.cause ?: thrown)
  return error
}
