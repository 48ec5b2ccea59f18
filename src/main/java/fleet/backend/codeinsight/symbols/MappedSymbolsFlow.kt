/*
 * Wraps an upstream flow of FoundSymbolsDelta lists so that each list reaches the downstream
 * collector unchanged. Collection starts only when a call site taking two longs yields a non-null
 * IntArray. A RuntimeException from collecting goes to one call site, whose returned exception is
 * thrown and caught, and then to a second site, whose result is thrown. The sites are linked
 * lazily through the static bootstrap "a" on StringDecoder. Each outcome is cached in this file's
 * own CallSiteLinker.cells: slot 0 for the entry site, slot 1 for the bootstrap handle, and slots
 * 2 and 3 for the exception sites.
 */
package fleet.backend.codeinsight.symbols

import fleet.api.StringDecoder
import fleet.protocol.code.symbols.FoundSymbolsDelta
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * This class is file-private and separate from the class of the same name nested in
 * FilteredSymbolIndexSnapshots, so its four cells are linked independently of that one's.
 */
private class CallSiteLinker(val value: Any?, val error: LinkageError?) {

  fun get(): Any? {
    if (error != null) {
      throw error
    }
    return value
  }

  companion object {
    val cells: java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> = java.util.concurrent.atomic.AtomicReferenceArray(4)

    /**
     * Only the first outcome stored in a slot is kept; every concurrent linker returns that same
     * entry.
     */
    fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinker {
      cells.compareAndSet(cell, null, CallSiteLinker(value = value, error = error))
      return cells.get(cell)
    }

    /**
     * A non-CallSite result, or a target type other than arguments[2], is wrapped into
     * BootstrapMethodError, which is a LinkageError, so the caller caches it in the slot.
     */
    fun site(bootstrap: java.lang.invoke.MethodHandle, vararg arguments: Any?): Any? {
      try {
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is java.lang.invoke.CallSite) {
          throw java.lang.ClassCastException()
        }
        if (made.target.type() != arguments[2]) {
          throw java.lang.invoke.WrongMethodTypeException()
        }
        return made
      } catch (error: java.lang.Error) {
        throw error
      } catch (thrown: Throwable) {
        throw java.lang.BootstrapMethodError(thrown)
      }
    }

    fun constant(bootstrap: java.lang.invoke.MethodHandle, vararg arguments: Any?): Any? {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup::class.java) {
          throw java.lang.BootstrapMethodError()
        }
        return java.lang.invoke.MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      } catch (error: java.lang.Error) {
        throw error
      } catch (thrown: Throwable) {
        throw java.lang.BootstrapMethodError(thrown)
      }
    }

    /**
     * An existing LinkageError cause wins; otherwise the type of the reflective exception picks
     * the matching Error, with IncompatibleClassChangeError as the default.
     */
    fun failure(thrown: java.lang.ReflectiveOperationException): LinkageError {
      val cause = thrown.cause
      if (cause is LinkageError) {
        return cause
      }
      var error: LinkageError = java.lang.IncompatibleClassChangeError(thrown.message)
      if (thrown is java.lang.IllegalAccessException) {
        error = java.lang.IllegalAccessError(thrown.message)
      }
      if (thrown is java.lang.NoSuchMethodException) {
        error = java.lang.NoSuchMethodError(thrown.message)
      }
      if (thrown is java.lang.NoSuchFieldException) {
        error = java.lang.NoSuchFieldError(thrown.message)
      }
      error.initCause(if (thrown.cause == null) thrown else thrown.cause!!)
      return error
    }

    /**
     * Rethrows its argument unchanged; callers write throw pass(...) only so that the line
     * type-checks.
     */
    fun pass(thrown: Throwable): RuntimeException {
      throw thrown
    }
  }
}
/**
 * Emits exactly what upstream emits, and the entry site is invoked again each time collect is
 * called.
 */
class MappedSymbolsFlow(val upstream: Flow<List<FoundSymbolsDelta>>) : Flow<List<FoundSymbolsDelta>> {

  /**
   * Returns without emitting when the entry site yields null. A RuntimeException from upstream or
   * from the downstream collector, including CancellationException, is replaced by what the
   * exception sites produce.
   */
  override suspend fun collect(collector: FlowCollector<List<FoundSymbolsDelta>>) {
    // Passed as the second long to the entry site and to both exception sites.
    var l = 76515643194886L
    // Without an entry table nothing is collected
    decodeEntrySite(9215588834406063825L, l) ?: return
    try {
      upstream.collect(MappingCollector(collector))
    } catch (e: RuntimeException) {
      // Failures pass through both linked exception sites before being rethrown
      val rethrown = try {
        // The returned exception is thrown and caught straight away, so rethrown holds it; a
        // non-RuntimeException from the site escapes collect here.
        throw unwrapSite(e, 8991370868052508624L, l)
      } catch (e2: RuntimeException) {
        e2
      }
      throw finalSite(rethrown, 8991370868052508624L, l)
    }
  }

  private fun unwrap(e: RuntimeException): RuntimeException {
    return e
  }

  private fun decodeEntrySite(p0: Long, p1: Long): IntArray? {
    // Cell 0 holds this site; once it is linked, the target is invoked with both longs and its
    // nullable IntArray is returned as is.
    val linked = CallSiteLinker.cells.get(0) ?: try {
      CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ù", decodeEntryType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(0, null, error)
    }
    try {
      return ((linked.get() as CallSite).target.invoke(p0, p1) as kotlin.IntArray?)
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }

  private fun bootstrapHandle(): MethodHandle {
    // Cell 1 caches the bootstrap handle, or the LinkageError from failing to find it, and every
    // site in this file shares it.
    val linked = CallSiteLinker.cells.get(1) ?: try {
      CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
    } catch (error: java.lang.ReflectiveOperationException) {
      CallSiteLinker.keep(1, null, CallSiteLinker.failure(error))
    } catch (error: LinkageError) {
      CallSiteLinker.keep(1, null, error)
    }
    return linked.get() as java.lang.invoke.MethodHandle
  }

  private fun bootstrapType(): java.lang.invoke.MethodType {
    var parameters = arrayOf<java.lang.Class<*>>(java.lang.invoke.MethodHandles.Lookup::class.java, java.lang.String::class.java, java.lang.invoke.MethodType::class.java)
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite::class.java, parameters)
  }

  private fun decodeEntryType(): java.lang.invoke.MethodType {
    var parameters = arrayOf<java.lang.Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
    return java.lang.invoke.MethodType.methodType(kotlin.IntArray::class.java, parameters)
  }

  /**
   * Cells 2 and 3 give the two exception sites separate CallSites, even though both are linked
   * with the same name and exceptionSiteType.
   */
  private fun unwrapSite(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(2) ?: try {
      CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ù", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(2, null, error)
    }
    try {
      return ((linked.get() as CallSite).target.invoke(p0, p1, p2) as java.lang.RuntimeException)
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }

  private fun exceptionSiteType(): java.lang.invoke.MethodType {
    var parameters = arrayOf<java.lang.Class<*>>(java.lang.Object::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    return java.lang.invoke.MethodType.methodType(java.lang.RuntimeException::class.java, parameters)
  }

  /**
   * Forwards each list to downstream unchanged, so every value upstream emits goes on with no
   * mapping applied.
   */
  private class MappingCollector(val downstream: FlowCollector<List<FoundSymbolsDelta>>) : FlowCollector<List<FoundSymbolsDelta>> {

    override suspend fun emit(v: List<FoundSymbolsDelta>) {
      downstream.emit(v)
    }
  }
  private fun finalSite(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(3) ?: try {
      CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ù", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(3, null, error)
    }
    try {
      return ((linked.get() as CallSite).target.invoke(p0, p1, p2) as java.lang.RuntimeException)
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }
}
