/*
 * Runs a coroutine body inside a freshly started span named "root", tied to the root OpenTelemetry
 * context and the caller's Job. Supporting values come from call sites linked on first use: a
 * bootstrap handle looked up on StringDecoder yields call sites that turn two longs into a string
 * or into an exception. LinkageCell keeps each linked result, or the linkage error that stopped
 * it, in one of three shared slots, so linking happens once and later calls reuse or rethrow that
 * outcome. Slot 1, the bootstrap handle, is filled before slot 0 or slot 2 can be linked.
 */
package fleet.reporting.opentelemetry

import fleet.api.StringDecoder
import fleet.tracing.OtelSpan
import fleet.tracing.spannedScope

import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

suspend fun <T> withRootSpan(body: suspend CoroutineScope.() -> T): T {
  val context = Context.root()
  val token = linkString(4285789967980138616L, 21266164693643L)
  // The span is started before the job is read, so it already exists if that read throws.
  val span = fleet.tracing.tracer.spanBuilder("root").startSpan()
  val tracer: Tracer
  val job: Job?
  try {
    tracer = fleet.tracing.tracer
    job = coroutineContext[Job]
  } catch (e: IllegalArgumentException) {
    // An IllegalArgumentException from reading the tracer or the job is replaced by one built
    // through the slot-2 call site, with the original passed as its first argument.
    throw linkException(passThrough(e), 4164405503846041386L, 21266164693643L)
  }
  // A job is only required when the linked string is missing
  if (token == null && job == null) throw IllegalArgumentException("no job on context")
  return spannedScope(OtelSpan(tracer, context, job, span), body)
}

private inline fun passThrough(e: IllegalArgumentException) = e

private fun linkString(p0: Long, p1: Long): String? {
  // A null slot means nothing is linked yet; keep returns whichever cell won the race, so
  // concurrent first calls all see the same call site or error.
  val linked = LinkageCell.cells.get(0) ?: try {
    LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00D9", stringSiteType()), null)
  } catch (error: LinkageError) {
    LinkageCell.keep(0, null, error)
  }
  try {
    // invokeExact needs the exact (long, long) to String signature, which site has already checked
    // against stringSiteType.
    return (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
  } catch (thrown: Throwable) {
    // pass rethrows any throwable unchanged, checked or not.
    throw LinkageCell.pass(thrown)
  }
}

private fun bootstrapHandle(): MethodHandle {
  val linked = LinkageCell.cells.get(1) ?: try {
    // Looks up a static a(Lookup, String, MethodType) returning CallSite; a failed lookup is
    // stored as a LinkageError, so every later call rethrows it.
    LinkageCell.keep(1, MethodHandles.lookup().findStatic (
      StringDecoder::class.java,
      "a",
      MethodType.methodType(
        CallSite::class.java,
        arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      )
    ), null)
  } catch (e: ReflectiveOperationException) {
    LinkageCell.keep(1, null, LinkageCell.failure(e))
  } catch (e: LinkageError) {
    LinkageCell.keep(1, null, e)
  }
  return linked.get() as MethodHandle
}

private fun stringSiteType() =
  MethodType.methodType(String::class.java, arrayOf(Long::class.javaPrimitiveType, Long::class.javaPrimitiveType))

private fun linkException(p0: Any?, p1: Long, p2: Long): IllegalArgumentException {
  val linked = LinkageCell.cells.get(2) ?: try {
    LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00D9", exceptionSiteType()), null)
  } catch (error: LinkageError) {
    LinkageCell.keep(2, null, error)
  }
  try {
    return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
  } catch (thrown: Throwable) {
    throw LinkageCell.pass(thrown)
  }
}

private fun exceptionSiteType() =
  MethodType.methodType(IllegalArgumentException::class.java, arrayOf(Object::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType))

// Lazily linked call sites and handles, one cell each
private class LinkageCell(private val value: Any?, private val error: LinkageError?) {
  companion object {
    val cells = AtomicReferenceArray<LinkageCell>(3)

    /**
     * compareAndSet installs the new cell only if the slot is still null; the re-read then returns
     * the winning cell, which may not be the one just built.
     */
    fun keep(cell: Int, value: Any?, error: LinkageError?) =
      LinkageCell(value, error).also { cells.compareAndSet(cell, null, it) }.let { cells.get(cell) }

    fun site(bootstrap: MethodHandle, vararg args: Any?) =
      try {
        bootstrap.invokeWithArguments(*args)
            .let { it as? CallSite ?: throw ClassCastException() }
            .apply {
              // args[2] is the requested MethodType, so a call site of any other type is rejected.
              if (target.type() != args[2]) throw WrongMethodTypeException()
            }
      } catch (error: java.lang.Error) {
        // Errors pass through as they are, and any other throwable is wrapped in
        // BootstrapMethodError.
        throw error
      } catch (error: Throwable) {
        throw BootstrapMethodError(error)
      }

    fun constant(bootstrap: MethodHandle, vararg args: Any?) =
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup::class.java) {
          MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
        } else {
          throw BootstrapMethodError()
        }
      } catch (error: java.lang.Error) {
        throw error
      } catch (error: Throwable) {
        throw BootstrapMethodError(error)
      }

    /**
     * A cause that is already a LinkageError is reused; otherwise the exception maps to its
     * matching error, so NoSuchMethodException becomes NoSuchMethodError with the same message.
     */
    fun failure(thrown: ReflectiveOperationException) =
      if (thrown.cause is LinkageError) thrown.cause as LinkageError else when (thrown) {
        is IllegalAccessException -> IllegalAccessError(thrown.message)
        is NoSuchMethodException -> NoSuchMethodError(thrown.message)
        is NoSuchFieldException -> NoSuchFieldError(thrown.message)
        else -> IncompatibleClassChangeError(thrown.message)
      }.apply { initCause(thrown.cause ?: thrown) }

    fun pass(thrown: Throwable): Nothing = throw thrown
  }

  // Returns the stored value, or throws the stored error when linking failed.
  fun get() = error?.let { throw it } ?: this.value
}
