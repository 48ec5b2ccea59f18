/*
 * Wraps a lookup element's insert handler as a function over an InsertionContext. invoke runs the
 * handler and then any laterRunnable the context carries, and it returns that second step's
 * result. If either step throws a RuntimeException, that exception and two long keys go to a
 * linked site, and the RuntimeException the site returns is thrown instead. Sites are linked
 * lazily through a static StringDecoder handle and cached, with any LinkageError, in a five-slot
 * array in the companion, so the first value stored for a slot is reused by later calls.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement
import fleet.api.StringDecoder
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * insertHandler may be null; then only the laterRunnable step has any effect.
 */
internal class CaretMarkerInsertAction(private val insertHandler: InsertHandler<LookupElement>?, private val lookupElement: LookupElement) : (InsertionContext) -> Unit? {

  override operator fun invoke(insertionContext: InsertionContext): Unit? {
    val siteKey = 67336168337252L
    // Decoded outside the try, so a linking failure propagates as it is rather than through
    // runtimeSite2.
    val serializers = decodeSerializers(-1259768364375023012L, siteKey)
    try {
      // The handler runs only when the decoded array is non-null; with a null array, insertion
      // goes straight to laterRunnable.
      if (serializers != null) {
        insertHandler?.handleInsert(insertionContext, lookupElement)
      }
    } catch (e: RuntimeException) {
      // The returned RuntimeException replaces e. Both steps use the same key pair, but the second
      // step goes through slot 4 instead of slot 3.
      throw runtimeSite2(e, -1313226407378632072L, siteKey)
    }
    return try {
      // Yields Unit when laterRunnable is set and has run, or null when the context has none,
      // which matches the Unit? result type.
      insertionContext.laterRunnable?.run()
    } catch (e: RuntimeException) {
      throw runtimeSite3(e, -1313226407378632072L, siteKey)
    }
  }

  companion object {
    private fun identity(e: RuntimeException): RuntimeException = e

    // Result of linking one call site, or the error that linking raised.
    private class InsertLinkageCell(val value: Any?, val error: LinkageError?) {
      /**
       * A slot that failed to link throws its stored error again on each read instead of retrying
       * the lookup.
       */
      fun get(): Any? {
        if (error != null) {
          throw error
        }
        return value
      }

      companion object {
        @Suppress("UNCHECKED_CAST")
        val cells = AtomicReferenceArray<InsertLinkageCell>(5)
        @Suppress("UNCHECKED_CAST")
        fun keep(cell: Int, value: Any?, error: LinkageError?): InsertLinkageCell {
          // Only the first cell stored in a slot survives; a thread that loses the race returns
          // the winner's cell.
          cells.compareAndSet(cell, null, InsertLinkageCell(value, error))
          return cells[cell]
        }
        fun pass(throwable: Throwable): Nothing = throw throwable
        fun site(bootstrap: MethodHandle, vararg arguments: Any): Any? =
          try {
            // arguments[2] is the expected MethodType; the linked CallSite's target must have
            // exactly that type before invokeExact is used on it.
            val linked = bootstrap.invokeWithArguments(*arguments)
            if (linked !is CallSite) throw ClassCastException()
            if (linked.target.type() != arguments[2]) throw WrongMethodTypeException()
            linked
          } catch (throwable: Throwable) {
            // Non-Error failures are wrapped in BootstrapMethodError so the callers' LinkageError
            // catch records them.
            when (throwable) {
              is Error -> throw throwable
              else -> throw BootstrapMethodError(throwable)
            }
          }
        fun constant(bootstrap: MethodHandle, vararg arguments: Any): Any? =
          try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
              throw BootstrapMethodError()
            }
            MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
          } catch (throwable: Throwable) {
            when (throwable) {
              is Error -> throw throwable
              else -> throw BootstrapMethodError(throwable)
            }
          }
        /**
         * Returns a LinkageError cause unchanged; otherwise it picks the matching
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and falls back to
         * IncompatibleClassChangeError.
         */
        fun failure(exception: ReflectiveOperationException): LinkageError {
          (exception.cause as? LinkageError)?.let { return it }
          var error = IncompatibleClassChangeError(exception.message)
          if (exception is IllegalAccessException) error = IllegalAccessError(exception.message)
          if (exception is NoSuchMethodException) error = NoSuchMethodError(exception.message)
          if (exception is NoSuchFieldException) error = NoSuchFieldError(exception.message)
          // Keeps the original cause, or the exception itself, for diagnosis.
          error.initCause(exception.cause ?: exception)
          return error
        }
      }
    }

    private fun serializersType(): MethodType {
      return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, arrayOf<Class<*>>(Long::class.java, Long::class.java))
    }

    private fun decoderType(): MethodType {
      // StringDecoder.a must be static with exactly this (Lookup, String, MethodType) to CallSite
      // signature.
      return MethodType.methodType(CallSite::class.java, arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))
    }

    /**
     * Caches the lookup in slot 1; each site method calls this before linking its own slot.
     */
    private fun decoderHandle(): MethodHandle {
      var linked = InsertLinkageCell.cells[1]
      if (linked == null) {
        linked = try {
          InsertLinkageCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", decoderType()), null)
        } catch (exception: ReflectiveOperationException) {
          InsertLinkageCell.keep(1, null, InsertLinkageCell.failure(exception))
        } catch (exception: LinkageError) {
          InsertLinkageCell.keep(1, null, exception)
        }
      }
      return linked.get() as MethodHandle
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeSerializers(firstKey: Long, secondKey: Long): Array<DataSerializer<*, *>>? {
      var linked = InsertLinkageCell.cells[0]
      if (linked == null) {
        linked = try {
          InsertLinkageCell.keep(0, InsertLinkageCell.site(decoderHandle(), MethodHandles.lookup(), "\u00d9", serializersType()), null)
        } catch (exception: LinkageError) {
          InsertLinkageCell.keep(0, null, exception)
        }
      }
      try {
        // Static types must match the checked site type exactly: two longs in, DataSerializer
        // array out.
        return (linked.get() as CallSite).target.invokeExact(firstKey, secondKey) as Array<DataSerializer<*, *>>?
      } catch (thrown: Throwable) {
        InsertLinkageCell.pass(thrown)
      }
    }

    private fun runtimeType(): MethodType {
      // (Object, long, long) returning RuntimeException, shared by slots 2 to 4.
      return MethodType.methodType(RuntimeException::class.java, arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java))
    }

    private fun runtimeSite1(thrownValue: Any, firstKey: Long, secondKey: Long): RuntimeException {
      var linked = InsertLinkageCell.cells[2]
      if (linked == null) {
        linked = try {
          InsertLinkageCell.keep(2, InsertLinkageCell.site(decoderHandle(), MethodHandles.lookup(), "\u00d9", runtimeType()), null)
        } catch (exception: LinkageError) {
          InsertLinkageCell.keep(2, null, exception)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(thrownValue, firstKey, secondKey) as RuntimeException
      } catch (thrown: Throwable) {
        InsertLinkageCell.pass(thrown)
      }
    }

    /**
     * Links slot 3 and returns the RuntimeException its target builds from the handler's exception
     * and keys.
     */
    private fun runtimeSite2(thrownValue: Any, firstKey: Long, secondKey: Long): RuntimeException {
      var linked = InsertLinkageCell.cells[3]
      if (linked == null) {
        linked = try {
          InsertLinkageCell.keep(3, InsertLinkageCell.site(decoderHandle(), MethodHandles.lookup(), "\u00d9", runtimeType()), null)
        } catch (exception: LinkageError) {
          InsertLinkageCell.keep(3, null, exception)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(thrownValue, firstKey, secondKey) as RuntimeException
      } catch (thrown: Throwable) {
        InsertLinkageCell.pass(thrown)
      }
    }

    /**
     * Slot 4 counterpart of runtimeSite2, used for failures from laterRunnable.
     */
    private fun runtimeSite3(thrownValue: Any, firstKey: Long, secondKey: Long): RuntimeException {
      var linked = InsertLinkageCell.cells[4]
      if (linked == null) {
        linked = try {
          InsertLinkageCell.keep(4, InsertLinkageCell.site(decoderHandle(), MethodHandles.lookup(), "\u00d9", runtimeType()), null)
        } catch (exception: LinkageError) {
          InsertLinkageCell.keep(4, null, exception)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(thrownValue, firstKey, secondKey) as RuntimeException
      } catch (thrown: Throwable) {
        InsertLinkageCell.pass(thrown)
      }
    }
  }
}
