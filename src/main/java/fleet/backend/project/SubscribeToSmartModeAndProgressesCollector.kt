/*
 * Keeps the backend status flows updated: collectStatuses combines the indexing-status flow with
 * FleetProgressManagerListener.activeProgresses and collects the combined values into statusFlow.
 * Its helper calls go through call sites linked lazily. Each helper checks its slot in
 * CallSiteLinker.cells and, on first use, links it through a bootstrap handle found on
 * StringDecoder. The slot then caches either the linked result or the LinkageError raised, so a
 * failed link is rethrown on later calls rather than retried.
 */
package fleet.backend.project

import fleet.api.BackendStatus
import fleet.api.ProjectRootStatus
import fleet.api.StringDecoder
import fleet.backend.FleetProgressManagerListener
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

internal class SubscribeToSmartModeAndProgressesCollector(
  private val indexingStatusFlow: MutableStateFlow<BackendStatus>,
  private val statusFlow: MutableStateFlow<ProjectRootStatus>,
) {
  /**
   * Suspends for as long as the combined collection runs, and returns at once without collecting
   * when decodeIndices yields null.
   */
  suspend fun collectStatuses() {
    val args = `decodeIndices`(
      -6522716908163809496,
      52388695286941
    )
    if (args == null) return
    try {
      return indexingStatusFlow.combine(
        FleetProgressManagerListener.activeProgresses,
        indexingAndProgressCombiner()
      ).collect(statusCollector(statusFlow))
    } catch (e: IllegalStateException) {
      // An IllegalStateException from the collection is not rethrown as is; the exception that
      // linkIllegalState builds from it and the two keys is thrown instead.
      throw `linkIllegalState`(
        4,
        e,
        -6454068780746796355,
        52388695286941
      )
    }
  }

  private companion object {
    /**
     * Links slot 4 with type (Object, long, long) -> IllegalStateException and calls its target
     * through invokeExact, which requires the static argument and return types to match that type
     * exactly.
     */
    private fun `linkIllegalState`(
      cell: Int,
      thrown: Any?,
      siteKey: Long,
      classKey: Long,
    ): IllegalStateException {
      var callSite = CallSiteLinker.cells.get(cell)
      if (callSite == null) {
        try {
          val lookup = MethodHandles.lookup()
          callSite = CallSiteLinker.keep(
            cell,
            CallSiteLinker.site(bootstrapHandle(), lookup, "Ù", linkIllegalStateType()),
            null
          )
        } catch (error: LinkageError) {
          callSite = CallSiteLinker.keep(cell, null, error)
        }
      }
      // The !! holds because keep never returns null; get() throws instead if the slot cached a
      // linking error.
      val linked: CallSite = callSite!!.get() as CallSite
      try {
        return linked.target.invokeExact(
          thrown,
          siteKey,
          classKey
        ) as IllegalStateException
      } catch (error: Throwable) {
        // pass rethrows the throwable unchanged, checked or not, since Kotlin does not enforce
        // checked exceptions.
        throw CallSiteLinker.pass(error)
      }
    }

    /**
     * Slot 1 holds the bootstrap handle that both linking helpers share, so the reflective lookup
     * is skipped once a handle is stored.
     */
    private fun `bootstrapHandle`(): MethodHandle {
      var callSite = CallSiteLinker.cells.get(1)
      if (callSite == null) {
        try {
          val stringDecoder = MethodHandles.lookup()
          callSite = CallSiteLinker.keep(
            1,
            stringDecoder.findStatic(StringDecoder::class.java, "a", bootstrapType()),
            null
          )
        } catch (error: ReflectiveOperationException) {
          // Reflective failures are converted into the matching LinkageError before caching, so
          // every cached failure is an Error.
          callSite = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error))
        } catch (error: LinkageError) {
          callSite = CallSiteLinker.keep(1, null, error)
        }
      }
      val handle: MethodHandle = callSite!!.get() as MethodHandle
      return handle
    }

    /**
     * Builds (Lookup, String, MethodType) -> CallSite, the shape the JVM expects of a bootstrap
     * method; findStatic fails if no static method has it.
     */
    private fun `bootstrapType`(): MethodType {
      val parameters: Array<Class<*>> = arrayOf(
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java
      )
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    /**
     * Follows the same pattern as linkIllegalState, but uses slot 0 with type (long, long) ->
     * int[].
     */
    private fun `decodeIndices`(
      siteKey: Long,
      classKey: Long,
    ): IntArray? {
      var callSite = CallSiteLinker.cells.get(0)
      if (callSite == null) {
        try {
          val lookup = MethodHandles.lookup()
          callSite = CallSiteLinker.keep(
            0,
            CallSiteLinker.site(bootstrapHandle(), lookup, "Ù", decodeIndicesType()),
            null
          )
        } catch (error: LinkageError) {
          callSite = CallSiteLinker.keep(0, null, error)
        }
      }
      val linked: CallSite = callSite!!.get() as CallSite
      try {
        return linked.target.invokeExact(
          siteKey,
          classKey
        ) as IntArray?
      } catch (error: Throwable) {
        throw CallSiteLinker.pass(error)
      }
    }

    private fun `decodeIndicesType`(): MethodType {
      val parameters: Array<Class<*>> = arrayOf(
        Long::class.javaPrimitiveType!!,
        Long::class.javaPrimitiveType!!
      )
      return MethodType.methodType(IntArray::class.java, parameters)
    }

    private fun `linkIllegalStateType`(): MethodType {
      val parameters: Array<Class<*>> = arrayOf(
        Any::class.java,
        Long::class.javaPrimitiveType!!,
        Long::class.javaPrimitiveType!!
      )
      return MethodType.methodType(IllegalStateException::class.java, parameters)
    }
  }

  // Holds either a linked call site or handle, or the error raised while linking it.
  private class CallSiteLinker private constructor(
    private val `value`: Any?,
    private val `error`: LinkageError?,
  ) {
    fun `get`(): Any? {
      error?.let {
        throw it
      }
      return this.`value`
    }

    companion object {
      /**
       * Six slots; the code here uses slot 0 for decodeIndices, slot 1 for the bootstrap handle
       * and slot 4 for linkIllegalState.
       */
      val cells = AtomicReferenceArray<CallSiteLinker?>(6)

      /**
       * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
       * that exception. A cause that is already a LinkageError is returned as it is, and any other
       * type falls back to IncompatibleClassChangeError.
       */
      fun `failure`(e: ReflectiveOperationException): LinkageError {
        if (e.cause is LinkageError) {
          return e.cause as LinkageError
        }
        var error: LinkageError
        error = IncompatibleClassChangeError(e.message)
        if (e is IllegalAccessException) {
          error = IllegalAccessError(e.message)
        }
        if (e is NoSuchMethodException) {
          error = NoSuchMethodError(e.message)
        }
        if (e is NoSuchFieldException) {
          error = NoSuchFieldError(e.message)
        }
        val cause: Throwable?
        cause = if (e.cause == null) {
          e
        } else {
          e.cause
        }
        error.initCause(cause)
        return error
      }

      fun <T : Throwable> `pass`(e: Throwable): T = throw e as T

      fun `keep`(
        cell: Int,
        value: Any?,
        error: LinkageError?,
      ): CallSiteLinker {
        val linker = CallSiteLinker(value, error)
        // compareAndSet succeeds only on an empty slot, so when threads race, the first stored
        // linker wins and every caller gets that one back.
        cells.compareAndSet(cell, null, linker)
        return cells.get(cell)!!
      }

      /**
       * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose target
       * type differs, is rejected, and throwables other than Error are wrapped in
       * BootstrapMethodError.
       */
      fun `site`(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) throw ClassCastException()
          if (made.target.type() != arguments[2])
            throw WrongMethodTypeException()
          return made
        } catch (e: Error) {
          throw e
        } catch (e: Throwable) {
          throw BootstrapMethodError(e)
        }
      }

      /**
       * Requires a bootstrap that takes at least two parameters, the first a Lookup. Its result
       * passes through an identity handle for the class in arguments[2], which checks the result
       * against that class.
       */
      fun `constant`(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (e: Error) {
          throw e
        } catch (e: Throwable) {
          throw BootstrapMethodError(e)
        }
      }
    }
  }
}
