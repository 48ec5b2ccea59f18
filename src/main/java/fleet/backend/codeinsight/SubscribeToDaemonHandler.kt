/*
 * Runs when a subscription to a document's daemon-status flow completes. It lowers the document's
 * shared subscriber counter with a compare-and-set loop and writes a trace message once the count
 * falls below one. Before touching the counter, it invokes a call site that is built on first use
 * by a bootstrap method on SerializerBootstrap. That call site, the bootstrap handle and four
 * further call sites are stored in one shared six-slot array, and any failure to link them is
 * stored there too. A stored failure is thrown again on every later use.
 */
package fleet.backend.codeinsight

import fleet.api.StringDecoder as SerializerBootstrap
import fleet.protocol.code.daemon.DaemonStatus
import fleet.util.UID
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.flow.FlowCollector

internal class SubscribeToDaemonHandler(
    private val documentStatus: DocumentStatus,
    private val documentId: UID,
) {
  /**
   * Every completion, whether the cause is null or not, decrements the subscriber count once.
   */
  suspend fun invoke(collector: FlowCollector<in DaemonStatus>, cause: Throwable?) {
    // The same key is passed as the second long argument to every linked call made in this method.
    val key = 39123600914496L
    // This call runs before the counter update, so if it throws, the subscriber count stays
    // unchanged. Its result is discarded.
    decodeSerializers(-5070919108215196296L, key)
    run {
      val subscriberCount = documentStatus.subscriberCount
      // Decrement the subscriber count atomically, retrying until the update wins.
      while (true) {
        val value = subscriberCount.value
        val updated = value - 1
        // If another thread changed the count first, the loop rereads the count and subtracts one
        // from the newer value.
        if (!subscriberCount.compareAndSet(value, updated)) continue
        // For example, a count of 1 becomes 0 and takes this branch, while 3 becomes 2 and does
        // not. A count that was already 0 becomes -1 and also takes this branch.
        if (updated < 1) {
          val traceEnabled = try {
            logger.isTraceEnabled
          } catch (e: IllegalStateException) {
            // The result of rethrowSite3 is thrown and caught at once, so that it becomes the
            // input to rethrowSite4. Only what rethrowSite4 produces leaves invoke.
            val rethrown = try {
              throw rethrowSite3(e, -4978278704097804387L, key)
            } catch (e2: IllegalStateException) {
              e2
            }
            throw rethrowSite4(rethrown, -4978278704097804387L, key)
          }
          if (traceEnabled) {
            logger.trace("Document@$documentId: **** last unsubscribed, subscription is dormant")
          }
        }
        // The loop exits only after a successful compare-and-set, so each call applies exactly one
        // decrement.
        break
      }
    }
  }

  private fun unwrapIllegalState(p0: IllegalStateException): IllegalStateException {
    return p0
  }

  // The call sites below are linked lazily through the bootstrap method and cached in Linkage.cells.
  private fun decodeSerializers(p0: Long, p1: Long): Array<DataSerializer<*, *>>? {
    // If another thread fills cell 0 first, keep returns that thread's entry. A LinkageError is
    // stored as well, so later calls throw it again without trying to link a second time.
    val linked = Linkage.cells.get(0) ?: try {
      Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", decodeType()), null)
    } catch (error: LinkageError) {
      Linkage.keep(0, null, error)
    }
    try {
      // invokeExact needs the target type to match (long, long) returning the DataSerializer array
      // exactly. Linkage.site checks this before the call site is stored.
      return (linked.get() as CallSite).target.invokeExact(p0, p1) as Array<DataSerializer<*, *>>?
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  private fun bootstrapHandle(): MethodHandle {
    // Looks up a static method on SerializerBootstrap with the bootstrap signature and caches it
    // in cell 1. Reflective failures are turned into LinkageErrors by failure.
    val linked = Linkage.cells.get(1) ?: try {
      Linkage.keep(1, MethodHandles.lookup().findStatic(SerializerBootstrap::class.java, "a", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
      Linkage.keep(1, null, Linkage.failure(error))
    } catch (error: LinkageError) {
      Linkage.keep(1, null, error)
    }
    return linked.get() as MethodHandle
  }

  private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  private fun decodeType(): MethodType {
    val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
    // The return type is the DataSerializer array class.
    return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, parameters)
  }

  private fun rethrowSite1(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    // The rethrow sites share one MethodType but use separate cells 2 to 5, so each one gets its
    // own CallSite.
    val linked = Linkage.cells.get(2) ?: try {
      Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowType()), null)
    } catch (error: LinkageError) {
      Linkage.keep(2, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  private fun rethrowType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
    return MethodType.methodType(IllegalStateException::class.java, parameters)
  }

  private fun rethrowSite2(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    val linked = Linkage.cells.get(3) ?: try {
      Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowType()), null)
    } catch (error: LinkageError) {
      Linkage.keep(3, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  private fun rethrowSite3(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    val linked = Linkage.cells.get(4) ?: try {
      Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowType()), null)
    } catch (error: LinkageError) {
      Linkage.keep(4, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  private fun rethrowSite4(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    val linked = Linkage.cells.get(5) ?: try {
      Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowType()), null)
    } catch (error: LinkageError) {
      Linkage.keep(5, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  // Holds either a linked value or the error that prevented linking it.
  private class Linkage(val value: Any?, val error: LinkageError?) {
    /**
     * Throwing the stored error on every call makes a failed link fail the same way at each use.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * Slot 0 holds the decode site, slot 1 the bootstrap handle, and slots 2 to 5 the four
       * rethrow sites.
       */
      val cells = AtomicReferenceArray<Linkage?>(6)

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        // Only an empty slot is filled. A thread that loses the race drops its own entry and reads
        // the winner's, so every thread sees one value per slot.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)!!
      }

      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
          // The arguments are the lookup, the name and the expected MethodType, so arguments[2] is
          // the type the target must equal.
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          // The identity handle for the expected class casts the bootstrap result. A wrong type
          // raises a ClassCastException, which is wrapped as a BootstrapMethodError.
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        // A cause that is already a LinkageError is returned as it is.
        if (cause is LinkageError) {
          return cause
        }
        // For example, a NoSuchMethodException becomes a NoSuchMethodError with the same message,
        // and its cause is set to the original cause or to the exception itself. Types with no
        // specific mapping fall back to IncompatibleClassChangeError.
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

      fun pass(thrown: Throwable): RuntimeException {
        // This always throws the given throwable unchanged. The RuntimeException return type only
        // lets callers write it after throw.
        throw thrown
      }
    }
  }
}
