/*
 * Builds the result of a debug session start by asking a lazily linked call site for an array of
 * `DataSerializer` values and, when that yields nothing, awaiting the RPC result held in the
 * deferred. Each call site is linked once through a bootstrap `MethodHandle` found reflectively on
 * `StringDecoder`, then cached with any `LinkageError` in a shared six-cell atomic array. Cell 0
 * holds the serializer site, cell 1 the bootstrap handle and cells 2 to 5 the sites that build
 * `IllegalStateException` values. Because a failed link is cached too, every later call through
 * that cell rethrows the same error.
 */
package fleet.backend.debug

import fleet.api.RpcResult
import fleet.api.StringDecoder
import fleet.protocol.debug.DebugQueryFailure
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CompletableDeferred

/**
 * The caller owns the deferred and completes it; this class only awaits it.
 */
internal class StartSessionConnection(private val connectionResult: CompletableDeferred<RpcResult<Unit, DebugQueryFailure>>) {
  /**
   * Returns either the awaited `RpcResult` or this instance, chosen by whether the serializer
   * lookup gives a non-empty array.
   */
  suspend fun invokeSuspend(): Any? {
    // The deferred is awaited only when this call returns null or no serializers; others make the
    // method return this without waiting.
    this.decodeSerializers(-7456683214759594203L, 31199521577319L)?.takeIf { it.isNotEmpty() } ?: run {
      return try {
        connectionResult.await()
      }
      catch (e: IllegalStateException) {
        // An `IllegalStateException` from `await` is not rethrown itself. The original goes as the
        // first argument to the call site in cell 3, and whatever exception that target returns is
        // thrown instead.
        throw illegalStateSite2(e, -7229298950917176893L, 31199521577319L)
      }
    }
    return this
  }

  private fun passThrough(e: IllegalStateException): IllegalStateException = e

  /**
   * On first use this links a call site for the type `(long, long) -> DataSerializer[]` and stores
   * it in cell 0. `invokeExact` needs that exact type, which `site` checks before the site is
   * cached.
   */
  private fun decodeSerializers(key: Long, seed: Long): Array<DataSerializer<*, *>>? = (CallSiteLinkage.cells.get(0) ?: try {
    CallSiteLinkage.keep(
      0,
      CallSiteLinkage.site(
        resolveDecoderHandle(),
        MethodHandles.lookup(),
        "\u00d9",
        decodeEntryType(),
      ),
      null,
    )
  }
  catch (error: LinkageError) {
    // A `LinkageError` is cached rather than thrown here, so `linked.get()` throws it now and on
    // every later call.
    CallSiteLinkage.keep(0, null, error)
  }).let { linked ->
    @Suppress("UNCHECKED_CAST")
    try {
      (linked.get() as CallSite).target.invokeExact(key, seed) as Array<DataSerializer<*, *>>?
    }
    catch (thrown: Throwable) {
      // Rethrows any throwable unchanged, including checked ones. The `Nothing` return type lets
      // this branch satisfy the expression's type.
      CallSiteLinkage.pass(thrown)
    }
  }

  /**
   * Looks up a static method `a` on `StringDecoder` with the bootstrap shape and caches it in cell
   * 1, shared by all five call sites.
   */
  private fun resolveDecoderHandle(): MethodHandle = (CallSiteLinkage.cells.get(1) ?: try {
    CallSiteLinkage.keep(
      1,
      MethodHandles.lookup().findStatic(
        StringDecoder::class.java,
        "a",
        bootstrapType(),
      ),
      null,
    )
  }
  catch (error: ReflectiveOperationException) {
    // Turns the reflective failure into the matching `LinkageError` so it can be cached like other
    // link failures.
    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
  }
  catch (error: LinkageError) {
    CallSiteLinkage.keep(1, null, error)
  }).let { linked ->
    @Suppress("UNCHECKED_CAST")
    linked.get() as MethodHandle
  }

  /**
   * This is the standard bootstrap shape: `(Lookup, String, MethodType) -> CallSite`.
   */
  private fun bootstrapType(): MethodType = MethodType.methodType(
    CallSite::class.java,
    arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java),
  )

  private fun decodeEntryType(): MethodType = MethodType.methodType(
    DataSerializer::class.java.arrayType(),
    arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!),
  )

  private fun illegalStateType(): MethodType = MethodType.methodType(
    IllegalStateException::class.java,
    arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!),
  )

  /**
   * The methods `illegalStateSite1` through `illegalStateSite4` differ only in their cells, 2
   * through 5. Each cell links its own call site even though the types match.
   */
  private fun illegalStateSite1(p0: Any?, p1: Long, p2: Long): IllegalStateException = (CallSiteLinkage.cells.get(2) ?: try {
    CallSiteLinkage.keep(
      2,
      CallSiteLinkage.site(
        resolveDecoderHandle(),
        MethodHandles.lookup(),
        "\u00d9",
        illegalStateType(),
      ),
      null,
    )
  }
  catch (error: LinkageError) {
    CallSiteLinkage.keep(2, null, error)
  }).let { linked ->
    @Suppress("UNCHECKED_CAST")
    try {
      (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    }
    catch (thrown: Throwable) {
      CallSiteLinkage.pass(thrown)
    }
  }

  private fun illegalStateSite2(p0: Any?, p1: Long, p2: Long): IllegalStateException = (CallSiteLinkage.cells.get(3) ?: try {
    CallSiteLinkage.keep(
      3,
      CallSiteLinkage.site(
        resolveDecoderHandle(),
        MethodHandles.lookup(),
        "\u00d9",
        illegalStateType(),
      ),
      null,
    )
  }
  catch (error: LinkageError) {
    CallSiteLinkage.keep(3, null, error)
  }).let { linked ->
    @Suppress("UNCHECKED_CAST")
    try {
      (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    }
    catch (thrown: Throwable) {
      CallSiteLinkage.pass(thrown)
    }
  }

  private fun illegalStateSite3(p0: Any?, p1: Long, p2: Long): IllegalStateException = (CallSiteLinkage.cells.get(4) ?: try {
    CallSiteLinkage.keep(
      4,
      CallSiteLinkage.site(
        resolveDecoderHandle(),
        MethodHandles.lookup(),
        "\u00d9",
        illegalStateType(),
      ),
      null,
    )
  }
  catch (error: LinkageError) {
    CallSiteLinkage.keep(4, null, error)
  }).let { linked ->
    @Suppress("UNCHECKED_CAST")
    try {
      (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    }
    catch (thrown: Throwable) {
      CallSiteLinkage.pass(thrown)
    }
  }

  private fun illegalStateSite4(p0: Any?, p1: Long, p2: Long): IllegalStateException = (CallSiteLinkage.cells.get(5) ?: try {
    CallSiteLinkage.keep(
      5,
      CallSiteLinkage.site(
        resolveDecoderHandle(),
        MethodHandles.lookup(),
        "\u00d9",
        illegalStateType(),
      ),
      null,
    )
  }
  catch (error: LinkageError) {
    CallSiteLinkage.keep(5, null, error)
  }).let { linked ->
    @Suppress("UNCHECKED_CAST")
    try {
      (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    }
    catch (thrown: Throwable) {
      CallSiteLinkage.pass(thrown)
    }
  }

  // One cached link result (value or linkage error) per call site cell.
  private class CallSiteLinkage(val value: Any?, val error: LinkageError?) {
    /**
     * A cached error wins over the value, so a failed link fails the same way on every use.
     */
    fun get(): Any? {
      this.error?.let { linkageError -> throw linkageError }
      return this.value
    }

    companion object {
      /**
       * `compareAndSet` from null keeps only the first result stored in a cell. If two threads
       * link cell 0 at once, both build sites, one write succeeds, and both return the winner's
       * entry.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells.get(cell)
      }

      /**
       * `arguments` are the lookup, name and type, so `arguments[2]` is the requested
       * `MethodType`. `Error`s pass through, while other throwables, including a non-`CallSite`
       * result or a target type mismatch, are wrapped in `BootstrapMethodError`.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any): CallSite = try {
        (bootstrap.invokeWithArguments(*arguments) as? CallSite ?: throw ClassCastException())
          .also { site -> if (site.target.type() != arguments[2]) throw WrongMethodTypeException() }
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }

      fun constant(bootstrap: MethodHandle, vararg arguments: Any): Any? = try {
        // Rejects a bootstrap with fewer than two parameters or without `Lookup` first. The result
        // is then passed through an identity handle for the class in `arguments[2]`.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
        MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }

      /**
       * A cause that is already a `LinkageError` is returned as-is. Otherwise, for example, a
       * `NoSuchMethodException` with no cause becomes a `NoSuchMethodError` whose cause is that
       * exception.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) {
          return cause
        }
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
        if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
        if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
        error.initCause(cause ?: thrown)
        return error
      }

      fun pass(thrown: Throwable): Nothing = throw thrown

      /**
       * There are six cells, indexed 0 to 5 as used above, and they are shared by all instances.
       */
      val cells = AtomicReferenceArray<CallSiteLinkage>(6)
    }
  }
}
