/*
 * Runs a usage search as a boolean function that feeds the searcher's results into a
 * de-duplicating processor. Before searching, and when rethrowing a failure, it calls call sites
 * linked on first use through a static bootstrap method of StringDecoder. Each linked site, or the
 * linkage error met while linking it, is cached in a shared four-slot atomic array, so every later
 * call reuses that first outcome.
 */
package fleet.backend.codeinsight

import com.intellij.usages.Usage
import com.intellij.usages.UsageSearcher
import com.intellij.util.CommonProcessors
import fleet.api.StringDecoder
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class UsageGeneration(
    private val searcher: UsageSearcher?,
    private val processor: CommonProcessors.UniqueProcessor<Usage>,
) : () -> Boolean {
  /**
   * Returns true after the searcher has pushed its usages into processor, or false without
   * searching in the case noted below.
   */
  override fun invoke(): Boolean {
    val key = 101742064597655L
    val serializers = decodeEntrySite(8896587206452082607L, key)
    // A missing searcher yields false only when the linked site returned data.
    val current = try {
      if (serializers != null && searcher == null) {
        return false
      }
      searcher
    } catch (e: RuntimeException) {
      val rethrown = try {
        // The identity site's result is thrown and caught at once, so rethrown always holds that
        // result.
        throw identitySite(e, 8657928562733449870L, key)
      } catch (inner: RuntimeException) {
        inner
      }
      throw throwSite(rethrown, 8657928562733449870L, key)
    }
    current!!.generate(processor)
    return true
  }

  private fun identity(e: RuntimeException): RuntimeException = e

  /**
   * Links cell 0 on the first call, then invokes its target with the two longs; a cached
   * LinkageError is rethrown on every call, not retried.
   */
  private fun decodeEntrySite(first: Long, second: Long): Array<DataSerializer<*, *>>? {
    var linked: CallSiteLinkage? = CallSiteLinkage.cells[0]
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", decodeEntryType()), null)
      } catch (error: LinkageError) {
        linked = CallSiteLinkage.keep(0, null, error)
      }
    }
    return try {
      (linked!!.get() as CallSite).target.invokeExact(first, second) as Array<DataSerializer<*, *>>?
    } catch (thrown: Throwable) {
      throw CallSiteLinkage.pass(thrown)
    }
  }

  /**
   * Resolves the bootstrap method once into cell 1; a reflective failure is stored as the matching
   * LinkageError built by failure.
   */
  private fun bootstrapHandle(): MethodHandle {
    var linked: CallSiteLinkage? = CallSiteLinkage.cells[1]
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
      } catch (error: LinkageError) {
        linked = CallSiteLinkage.keep(1, null, error)
      }
    }
    return linked!!.get() as MethodHandle
  }

  private fun bootstrapType(): MethodType =
      MethodType.methodType(
          CallSite::class.java,
          arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java),
      )

  /**
   * (long, long) returning a DataSerializer array; site refuses a target of any other type, which
   * keeps the exact-type invoke valid.
   */
  private fun decodeEntryType(): MethodType =
      MethodType.methodType(
          arrayOf<DataSerializer<*, *>>().javaClass,
          arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!),
      )

  private fun identitySite(p0: Any?, p1: Long, p2: Long): RuntimeException {
    var linked: CallSiteLinkage? = CallSiteLinkage.cells[2]
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", identityType()), null)
      } catch (error: LinkageError) {
        linked = CallSiteLinkage.keep(2, null, error)
      }
    }
    return try {
      (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteLinkage.pass(thrown)
    }
  }

  private fun identityType(): MethodType =
      MethodType.methodType(
          RuntimeException::class.java,
          arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!),
      )

  /**
   * Shares identityType with identitySite but is linked separately in cell 3, so the two sites can
   * bind different targets.
   */
  private fun throwSite(p0: Any?, p1: Long, p2: Long): RuntimeException {
    var linked: CallSiteLinkage? = CallSiteLinkage.cells[3]
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", identityType()), null)
      } catch (error: LinkageError) {
        linked = CallSiteLinkage.keep(3, null, error)
      }
    }
    return try {
      (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteLinkage.pass(thrown)
    }
  }

  // Holds a lazily linked value or the error met while linking it.
  private class CallSiteLinkage private constructor(private val value: Any?, private val error: LinkageError?) {
    /**
     * Throws the stored error instead of returning, so a site that failed to link fails the same
     * way on each use.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      val cells = AtomicReferenceArray<CallSiteLinkage?>(4)

      /**
       * Only the first store into an empty cell wins; a thread that loses a race drops its own
       * result and returns the winner's.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells[cell]!!
      }

      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        return try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made is CallSite) {
            // arguments[2] is the requested MethodType; a CallSite with a different target type is
            // refused, then wrapped as BootstrapMethodError.
            if (made.target.type() == arguments[2]) {
              return made
            }
            throw WrongMethodTypeException()
          }
          throw ClassCastException()
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      private fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        return try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Prefers an existing LinkageError cause; otherwise maps the kind, so a
       * NoSuchMethodException without a cause becomes a NoSuchMethodError caused by it, and
       * unmatched kinds become IncompatibleClassChangeError.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        if (thrown.cause is LinkageError) {
          return thrown.cause as LinkageError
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
       * Rethrows the throwable unchanged, checked or not; the RuntimeException return type only
       * lets callers write throw pass(...).
       */
      fun pass(thrown: Throwable): RuntimeException {
        throw thrown
      }
    }
  }
}
