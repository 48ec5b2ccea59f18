/*
 * Wraps an upstream flow of FsEvent so that each event reaches the downstream collector as a
 * one-element list, by way of ProcessEventsInlinedMapCollector. Before collecting, collect asks a
 * lazily linked call site for a String and returns without collecting when the answer is non-null.
 * A RuntimeException from upstream is passed through a second linked site twice before it is
 * rethrown. A bootstrap handle found on StringDecoder builds each site once, and the site is
 * cached in CallSiteLinker.cells, so the first call links and later calls reuse the cell,
 * including a stored link failure.
 */
package fleet.backend.fs

import fleet.api.FsEvent
import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProcessEventsInlinedMap(
  private val upstream: Flow<FsEvent>,
) : Flow<List<FsEvent>> {
  override suspend fun collect(collector: FlowCollector<List<FsEvent>>) {
    val key = 134371893958648L
    // Collection is skipped whenever the linked lookup yields a string.
    if (decode(-3018232848215058092L, key) != null) return
    try {
      upstream.collect(ProcessEventsInlinedMapCollector(collector))
    } catch (e: RuntimeException) {
      // Failures pass through the linked translator twice before they leave.
      val translated: RuntimeException = try {
        // The first translated exception is thrown and caught at once so that it can become the
        // input of the second pass. Cells 2 and 3 hold separate call sites of the same type, so
        // each pass links on its own.
        throw translate(2, e, -3087483180112072826L, key)
      } catch (e2: RuntimeException) {
        e2
      }
      // If translate itself throws, through a link error or an exception from its target, that
      // exception propagates instead of the translated value.
      throw translate(3, translated, -3087483180112072826L, key)
    }
  }

  private fun identity(e: RuntimeException): RuntimeException {
    return e
  }

  private fun decode(p0: Long, p1: Long): String? {
    // Cell 0 holds the decode site. A null cell means it is not linked yet, so the site is built
    // here, and a LinkageError is stored in the cell rather than thrown, so later calls rethrow it
    // from get().
    val linked = CallSiteLinker.cells.get(0) ?: try {
      CallSiteLinker.keep(0, CallSiteLinker.site(bootstrap(), MethodHandles.lookup(), "\u00d9", decodeType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(0, null, error)
    }
    try {
      // invokeWithArguments boxes the two longs and adapts them to the site's (long, long)String
      // type; any Throwable from the target is rethrown unchanged through pass.
      return (linked.get() as CallSite).target.invokeWithArguments(p0, p1) as String?
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }

  private fun bootstrap(): MethodHandle {
    // Cell 1 caches the bootstrap handle shared by every site. findStatic requires a static a on
    // StringDecoder of type (Lookup, String, MethodType)CallSite, and failure turns a
    // ReflectiveOperationException into a LinkageError before it is stored.
    val linked = CallSiteLinker.cells.get(1) ?: try {
      CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
      CallSiteLinker.keep(1, null, CallSiteLinker.failure(error))
    } catch (error: LinkageError) {
      CallSiteLinker.keep(1, null, error)
    }
    return linked.get() as MethodHandle
  }

  /**
   * This matches the standard invokedynamic bootstrap shape: lookup, name and requested type in,
   * CallSite out.
   */
  private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  private fun decodeType(): MethodType {
    val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
    return MethodType.methodType(String::class.java, parameters)
  }

  private fun translateType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
    return MethodType.methodType(RuntimeException::class.java, parameters)
  }

  /**
   * cell picks the slot in cells that caches this site, so it must be below the array length of 4
   * (2 and 3 here); a larger index throws IndexOutOfBoundsException.
   */
  private fun translate(cell: Int, p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(cell) ?: try {
      CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrap(), MethodHandles.lookup(), "\u00d9", translateType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(cell, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeWithArguments(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }

  // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on use.
  private class CallSiteLinker(
    private val value: Any?,
    private val error: LinkageError?,
  ) {
    fun get(): Any? {
      this.error?.let {
        throw it
      }
      return value
    }

    companion object {
      val cells: AtomicReferenceArray<CallSiteLinker?> = AtomicReferenceArray<CallSiteLinker?>(4)

      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinker {
        // compareAndSet settles races between first callers: only the first stored entry stays,
        // and every caller returns what the cell holds, so all threads share one site or one error
        // even if several bootstraps ran.
        cells.compareAndSet(cell, null, CallSiteLinker(value, error))
        return cells.get(cell)!!
      }

      /**
       * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose target
       * type differs, is rejected, and any non-Error failure is wrapped in BootstrapMethodError, a
       * LinkageError, so callers only catch LinkageError.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val made: Any? = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) throw ClassCastException()
          if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
          return made
        } catch (ex: Error) {
          throw ex
        } catch (ex: Throwable) {
          throw BootstrapMethodError(ex)
        }
      }

      /**
       * The bootstrap must take at least two parameters with a Lookup first; its result is passed
       * through identity of the Class in arguments[2], which casts it to that class.
       */
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          return MethodHandles.identity(arguments[2] as Class<*>).invokeWithArguments(bootstrap.invokeWithArguments(*arguments))
        } catch (ex: Error) {
          throw ex
        } catch (ex: Throwable) {
          throw BootstrapMethodError(ex)
        }
      }

      /**
       * An existing LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError, and anything else to IncompatibleClassChangeError, with the cause set to
       * the original's cause or the original itself.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) {
          return cause
        }
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) {
          error = IllegalAccessError(thrown.message)
        }
        if (thrown is NoSuchMethodException) {
          error = NoSuchMethodError(thrown.message)
        }
        if (thrown is NoSuchFieldException) {
          error = NoSuchFieldError(thrown.message)
        }
        error.initCause(thrown.cause ?: thrown)
        return error
      }

      /**
       * The declared RuntimeException return lets callers write throw pass(...), but the method
       * always throws its argument itself, so any Throwable leaves unchanged.
       */
      fun pass(thrown: Throwable): RuntimeException {
        throw thrown
      }
    }
  }
}
