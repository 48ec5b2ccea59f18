/*
 * Streams the build-progress events kept for one progress id into a coroutine producer, resuming
 * from a last-seen event id, and logs a warning when the backend service holds no flow for that
 * id. The companion links method-handle call sites lazily. Each helper reads a fixed slot of one
 * shared eight-entry array. On first use it runs a bootstrap method found on StringDecoder and
 * stores either the linked result or the linkage error, so later calls reuse it. The string helper
 * and the six rethrow helpers differ only in their slot and method type.
 */
package fleet.backend.build

import fleet.api.BuildProgressEvent
import fleet.api.BuildProgressId
import fleet.api.StringDecoder
import fleet.backend.FleetBackend
import io.lacuna.bifurcan.List as BLList
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.KotlinNothingValueException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds the resume point and the target progress id for one subscription; each call to invoke
 * replays from lastEventId.
 */
internal class SubscribeProducer(
  private val lastEventId: Long,
  private val service: BackendBuildProgressService,
  private val progressId: BuildProgressId) {
  /**
   * Suspends until the service's flow for progressId completes or the producer is cancelled,
   * because collect only returns when the upstream flow ends.
   */
  suspend operator fun invoke(scope: ProducerScope<BuildProgressEvent>) {
    // Resolved through the slot-0 call site before the flow lookup; below it is only tested for
    // null, as part of the warning condition.
    val linkedString = callSiteString(-7057496221290499660L, 4507342315473L)
    // A mutable box, so the collector lambda can move the resume point forward across lists and
    // across emissions.
    val lastEventIdRef = Ref.LongRef()
    lastEventIdRef.element = lastEventId
    val buildProgressEventFlow = service.buildEventsFlowMap[progressId]
    if (buildProgressEventFlow != null) {
      // Forwards the events of each list to the producer, skipping those older than the last seen id
      val collector = FlowCollector<BLList<BuildProgressEvent>> { events ->
        events.forEach { event ->
          if (event is BuildProgressEvent.Event) {
            // Drops Event items whose id is below the next expected id. With lastEventId 5 and ids
            // 4, 5, 5, 7: id 4 is skipped, 5 is sent (next becomes 6), the second 5 is skipped,
            // and 7 is sent (next becomes 8).
            if (event.id.toLong() < lastEventIdRef.element) return@forEach
            lastEventIdRef.element = event.id.toLong() + 1
          }
          // Non-Event items are always forwarded without touching the resume point; send suspends
          // while the producer's channel is full.
          scope.send(event)
        }
      }
      buildProgressEventFlow.collect(collector)
    } else {
      val logger = FleetBackend.logger
      // The warning needs both a non-null linked string and warn level enabled.
      if (linkedString != null && logger.isWarnEnabled) {
        logger.warn("Can not find build events flow for progress: " + progressId)
      }
    }
  }

  /**
   * Stores the outcome of one linking attempt, either a value or the LinkageError it raised.
   */
  private class CallSiteLinkage(val value: Any?, val error: LinkageError?) {
    fun get(): Any? {
      // Rethrows the stored error, so a slot that failed to link fails the same way on every later
      // call, without retrying the bootstrap.
      if (error != null) throw error
      return value
    }

    companion object {
      /**
       * Slots 0 to 7 belong to callSiteString, bootstrapHandle and rethrowSite1 to rethrowSite6,
       * in that order.
       */
      val cells = AtomicReferenceArray<CallSiteLinkage?>(8)

      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        // Only the first writer fills a slot; racing callers all get back the instance that won.
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells.get(cell)!!
      }

      /**
       * Runs a bootstrap with (lookup, name, type) and accepts the result only if it is a CallSite
       * whose target has exactly the requested type at arguments[2].
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        return try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) throw ClassCastException()
          if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
          made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        return try {
          // Requires a bootstrap with at least two parameters whose first is a Lookup. The
          // identity handle for the class given at arguments[2] then checks the bootstrap's result
          // against that class.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
          val target = arguments[2] as Class<*>
          MethodHandles.identity(target).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Maps a reflective lookup failure to the matching LinkageError subtype. An existing
       * LinkageError cause is returned as is, and any other exception becomes
       * IncompatibleClassChangeError.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        if (thrown.cause is LinkageError) return thrown.cause as LinkageError
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
        if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
        if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
        error.initCause(thrown.cause ?: thrown)
        return error
      }

      /**
       * The cast to T is erased at runtime, so the throwable, checked or not, is thrown without
       * wrapping. The declared return type only lets callers write throw pass(...).
       */
      @Suppress("UNCHECKED_CAST")
      fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
        throw (thrown as T)
      }
    }
  }

  companion object {
    private fun passThrough(exception: KotlinNothingValueException): KotlinNothingValueException {
      return exception
    }

    /**
     * Links slot 0 once, then calls its target with the two longs. invokeExact needs the exact
     * (long, long) to String type from stringSiteType.
     */
    private fun callSiteString(token: Long, key: Long): String? {
      val linked = CallSiteLinkage.cells.get(0) ?: try {
        CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", stringSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(0, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(token, key) as String?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<RuntimeException>(thrown)
      }
    }

    /**
     * Resolves the bootstrap shared by every slot, the static method named a on StringDecoder, and
     * caches it in slot 1. A reflective failure is first converted by failure.
     */
    private fun bootstrapHandle(): MethodHandle {
      val linked = CallSiteLinkage.cells.get(1) ?: try {
        CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(1, null, error)
      }
      return linked.get() as MethodHandle
    }

    /**
     * The standard bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private fun bootstrapType(): MethodType {
      val parameters = arrayOf<Class<*>>((MethodHandles.Lookup::class.java), (String::class.java), (MethodType::class.java))
      return MethodType.methodType((CallSite::class.java), parameters)
    }

    private fun stringSiteType(): MethodType {
      val parameters = arrayOf<Class<*>>((java.lang.Long.TYPE), (java.lang.Long.TYPE))
      return MethodType.methodType((String::class.java), parameters)
    }

    /**
     * The type of every rethrow site: (Object, long, long) returning KotlinNothingValueException.
     */
    private fun rethrowSiteType(): MethodType {
      val parameters = arrayOf<Class<*>>(java.lang.Object::class.java, (java.lang.Long.TYPE), (java.lang.Long.TYPE))
      return MethodType.methodType((KotlinNothingValueException::class.java), parameters)
    }

    /**
     * Slot 2. The pattern matches callSiteString, but with rethrowSiteType and a thrown object as
     * the first argument.
     */
    private fun rethrowSite1(thrown: Any?, token: Long, key: Long): KotlinNothingValueException {
      val linked = CallSiteLinkage.cells.get(2) ?: try {
        CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(2, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(thrown, token, key) as KotlinNothingValueException
      } catch (failure: Throwable) {
        throw CallSiteLinkage.pass<RuntimeException>(failure)
      }
    }

    /**
     * Slot 3; identical to rethrowSite1 apart from the slot, so each site links and caches on its
     * own.
     */
    private fun rethrowSite2(thrown: Any?, token: Long, key: Long): KotlinNothingValueException {
      val linked = CallSiteLinkage.cells.get(3) ?: try {
        CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(3, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(thrown, token, key) as KotlinNothingValueException
      } catch (failure: Throwable) {
        throw CallSiteLinkage.pass<RuntimeException>(failure)
      }
    }

    /**
     * Slot 4, with its own independently linked call site.
     */
    private fun rethrowSite3(thrown: Any?, token: Long, key: Long): KotlinNothingValueException {
      val linked = CallSiteLinkage.cells.get(4) ?: try {
        CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(4, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(thrown, token, key) as KotlinNothingValueException
      } catch (failure: Throwable) {
        throw CallSiteLinkage.pass<RuntimeException>(failure)
      }
    }

    /**
     * Slot 5, with its own independently linked call site.
     */
    private fun rethrowSite4(thrown: Any?, token: Long, key: Long): KotlinNothingValueException {
      val linked = CallSiteLinkage.cells.get(5) ?: try {
        CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(5, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(thrown, token, key) as KotlinNothingValueException
      } catch (failure: Throwable) {
        throw CallSiteLinkage.pass<RuntimeException>(failure)
      }
    }

    /**
     * Slot 6, with its own independently linked call site.
     */
    private fun rethrowSite5(thrown: Any?, token: Long, key: Long): KotlinNothingValueException {
      val linked = CallSiteLinkage.cells.get(6) ?: try {
        CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(6, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(thrown, token, key) as KotlinNothingValueException
      } catch (failure: Throwable) {
        throw CallSiteLinkage.pass<RuntimeException>(failure)
      }
    }

    /**
     * Slot 7, the last index of the eight-entry cells array.
     */
    private fun rethrowSite6(thrown: Any?, token: Long, key: Long): KotlinNothingValueException {
      val linked = CallSiteLinkage.cells.get(7) ?: try {
        CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(7, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(thrown, token, key) as KotlinNothingValueException
      } catch (failure: Throwable) {
        throw CallSiteLinkage.pass<RuntimeException>(failure)
      }
    }
  }
}
