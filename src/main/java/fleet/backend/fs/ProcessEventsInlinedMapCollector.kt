/*
 * Takes each FsEvent from an upstream flow and emits it downstream wrapped in a single-element
 * list. Before forwarding, emit queries a lazily linked call site for a String and drops the event
 * when the result is non-null. An IllegalStateException from downstream goes through another
 * linked site twice before it is rethrown. A bootstrap handle looked up on StringDecoder builds
 * the sites, and they are cached in this class's own CallSiteLinker.cells, so linking happens on
 * first use and a link failure is remembered and rethrown on every later call.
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
import kotlinx.coroutines.flow.FlowCollector

class ProcessEventsInlinedMapCollector(
  private val downstream: FlowCollector<List<FsEvent>>,
) : FlowCollector<FsEvent> {
  override suspend fun emit(value: FsEvent) {
    val key = 5809822970891L
    // Nothing is forwarded whenever the linked lookup yields a string.
    if (decode(3886160394826758823L, key) != null) return
    try {
      // listOf(value) gives each event its own list, so downstream sees exactly one list per
      // upstream event that passes the check.
      downstream.emit(listOf(value))
    } catch (e: IllegalStateException) {
      // Failures pass through the linked translator twice before they leave.
      val translated: IllegalStateException = try {
        // The thrown-and-caught step turns the first translation into a value that becomes the
        // input of the second one. Cells 9 and 10 keep independent sites of the same type.
        throw translate(9, e, 3950980425687125593L, key)
      } catch (e2: IllegalStateException) {
        e2
      }
      // An exception raised inside translate, for example a stored LinkageError, escapes in place
      // of the translated one.
      throw translate(10, translated, 3950980425687125593L, key)
    }
  }

  private fun identity(e: IllegalStateException): IllegalStateException {
    return e
  }

  private fun decode(p0: Long, p1: Long): String? {
    // An empty cell 0 triggers linking here. A LinkageError is stored rather than thrown, so every
    // later decode call rethrows the same error from get().
    val linked = CallSiteLinker.cells.get(0) ?: try {
      CallSiteLinker.keep(0, CallSiteLinker.site(bootstrap(), MethodHandles.lookup(), "\u00d9", decodeType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(0, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeWithArguments(p0, p1) as String?
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }

  private fun bootstrap(): MethodHandle {
    // The bootstrap handle sits in cell 1 and is shared by both the decode and translate sites. A
    // failed findStatic is stored as the LinkageError built by failure.
    val linked = CallSiteLinker.cells.get(1) ?: try {
      CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
      CallSiteLinker.keep(1, null, CallSiteLinker.failure(error))
    } catch (error: LinkageError) {
      CallSiteLinker.keep(1, null, error)
    }
    return linked.get() as MethodHandle
  }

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
    return MethodType.methodType(IllegalStateException::class.java, parameters)
  }

  private fun translate(cell: Int, p0: Any?, p1: Long, p2: Long): IllegalStateException {
    // cell must be under 11, the length of cells; here 9 and 10 are used. Cells 2 to 8 are never
    // filled by the code in this file.
    val linked = CallSiteLinker.cells.get(cell) ?: try {
      CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrap(), MethodHandles.lookup(), "\u00d9", translateType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(cell, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeWithArguments(p0, p1, p2) as IllegalStateException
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
      /**
       * This array is separate from the one in ProcessEventsInlinedMap because each CallSiteLinker
       * is a private nested class, so cell numbers do not clash between the two.
       */
      val cells: AtomicReferenceArray<CallSiteLinker?> = AtomicReferenceArray<CallSiteLinker?>(11)

      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinker {
        // Only the first CallSiteLinker stored in a cell survives; losers of the race get the
        // winner's entry back.
        cells.compareAndSet(cell, null, CallSiteLinker(value, error))
        return cells.get(cell)!!
      }

      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val made: Any? = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) throw ClassCastException()
          // A site whose target type differs from the requested MethodType in arguments[2] is
          // refused. Non-Error failures become BootstrapMethodError, which the callers catch as
          // LinkageError.
          if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
          return made
        } catch (ex: Error) {
          throw ex
        } catch (ex: Throwable) {
          throw BootstrapMethodError(ex)
        }
      }

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          // identity over the requested Class casts the bootstrap result to it. A bootstrap
          // without a leading Lookup, or with fewer than two parameters, raises
          // BootstrapMethodError.
          return MethodHandles.identity(arguments[2] as Class<*>).invokeWithArguments(bootstrap.invokeWithArguments(*arguments))
        } catch (ex: Error) {
          throw ex
        } catch (ex: Throwable) {
          throw BootstrapMethodError(ex)
        }
      }

      /**
       * A LinkageError cause is reused directly. Otherwise the specific reflection exception picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
       * IncompatibleClassChangeError, with the cause chained.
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
       * The method never returns: it throws its argument, so the return type only lets callers
       * write throw pass(...).
       */
      fun pass(thrown: Throwable): RuntimeException {
        throw thrown
      }
    }
  }
}
