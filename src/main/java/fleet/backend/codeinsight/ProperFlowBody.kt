/*
 * Runs a query's read action under a progress indicator, gated and guarded by targets resolved at
 * run time through method handles. body first gets a serializer array from the call site that
 * linkedSerializers resolves, and only when that array is non-null does it wrap the query and
 * channel in QueryReadAction for runUnderIndicator. An IllegalStateException from that work is
 * replaced by the exception that linkedException's call site builds. Each resolved handle or call
 * site is stored once in a slot of LinkageCell.cells, and a failure is stored as well, so every
 * later use rethrows it.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.progress.runUnderIndicator
import com.intellij.util.Query
import fleet.api.StringDecoder
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.channels.ProducerScope

/**
 * Runs the action for the query and channel under a progress indicator.
 */
 public object ProperFlowBody {
  public  suspend fun body(query: Query<*>, channel: ProducerScope<Any?>) {
    // The returned array is only checked for null; its contents are not read here.
    val serializers: Array<DataSerializer<*, *>>? = linkedSerializers(3347643690784662189L, 108121734131605L)
    try {
      // The casts drop the star projections so the query and channel fit QueryReadAction; a null
      // serializer array skips the work and body returns normally.
      if (serializers != null) @Suppress("UNCHECKED_CAST") runUnderIndicator(QueryReadAction(query as Query<Any>, channel as ProducerScope<Any>))
    }
    catch (thrown: IllegalStateException) {
      // The caught exception and two longs are handed to linkedException, and its result is thrown
      // in place of the original.
      throw linkedException(thrown, 3259159034862709485L, 108121734131605L)
    }
  }

/**
 * Holds either a resolved value or the LinkageError met while resolving it, so a failed lookup
 * keeps failing the same way instead of being retried.
 */
private class LinkageCell private constructor(private val value: Any?,private val error: LinkageError?) {
  fun get(): Any? {
    if (error != null) {
      throw error
    }
    return value
  }

  companion object {
    /**
     * Slots used in this file: 0 for the serializers call site, 1 for the bootstrap handle, 4 for
     * the exception call site.
     */
    val cells: AtomicReferenceArray<LinkageCell?> = AtomicReferenceArray<LinkageCell?>(6)
    fun keep(cell: Int, value: Any?,error: LinkageError?): LinkageCell {
      // compareAndSet from null lets the first stored cell win; a thread that loses the race gets
      // the winner's cell from the get below, not its own.
      cells.compareAndSet(cell, null, LinkageCell(value, error))
      return cells.get(cell)!!
    }
    /**
     * Accepts the bootstrap's result only if it is a CallSite whose target type equals
     * arguments[2], the expected MethodType; Errors pass through unchanged and other throwables
     * are wrapped in BootstrapMethodError.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        val made: Any? = bootstrap.invokeWithArguments(*arguments)
        if (made !is CallSite) throw ClassCastException()
        val site: CallSite = made
        if (site.getTarget().type() != arguments[2]) throw WrongMethodTypeException()
        return site
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }
    /**
     * Needs a bootstrap with at least two parameters and a Lookup first, then runs it and passes
     * the result through an identity handle for the class in arguments[2], which casts it to that
     * class.
     */
    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
        return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }
    /**
     * Maps a reflective failure to the matching LinkageError, e.g. NoSuchMethodException becomes
     * NoSuchMethodError with the same message; a cause that is already a LinkageError is returned
     * as is.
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
     * Declared Nothing so the catch blocks that call it type-check without a return value.
     */
    fun pass(thrown: Throwable): Nothing {
      throw thrown
    }
  }
}

private fun linkedSerializers(
schema: Long,
fingerprint: Long
): Array<DataSerializer<*, *>>? {
  var linked = LinkageCell.cells.get(0) ?: try {
    LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", serializersType()), null )
  }
  catch (error: LinkageError) {
    LinkageCell.keep(0, null, error)
  }
  try {
    // invokeExact requires the call to match serializersType exactly: two primitive longs in, a
    // DataSerializer array out.
    return (linked.get() as CallSite).target.invokeExact(schema, fingerprint) as Array<DataSerializer<*, *>>?
  }
  catch (thrown: Throwable) {
    LinkageCell.pass( thrown  )
  }
}

private fun linkedException(
thrown: Any,
code: Long,
seed: Long
): IllegalStateException {
  var linked = LinkageCell.cells.get(4) ?: try {
    LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionType()), null )
  }
  catch (error: LinkageError) {
    LinkageCell.keep(4, null, error)
  }
  try {
    return (linked.get() as CallSite).target.invokeExact(thrown, code, seed) as IllegalStateException
  }
  catch (failure: Throwable) {
    LinkageCell.pass( failure  )
  }
}

private fun bootstrapHandle(): MethodHandle {
  var linked = LinkageCell.cells.get(1) ?: try {
    // Looks up static a on StringDecoder with the bootstrap signature (Lookup, String, MethodType)
    // returning CallSite; a missing or inaccessible method is stored as the matching LinkageError.
    LinkageCell.keep(1,MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
  }
  catch (thrown: ReflectiveOperationException) {
    LinkageCell.keep(1, null,  LinkageCell.failure(thrown) )
  }
  catch (error: LinkageError) {
    LinkageCell.keep(1, null, error)
  }
  return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType {
  var parameters: Array<Class<*>> = arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
  return MethodType.methodType(CallSite::class.java, parameters)
}

private fun serializersType(): MethodType {
  var parameters: Array<Class<*>> = arrayOf(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
  // The return type is the DataSerializer array class, taken from an empty array's javaClass.
  return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, parameters)
}

private fun exceptionType(): MethodType {
  var parameters: Array<Class<*>> = arrayOf(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
  return MethodType.methodType(IllegalStateException::class.java, parameters)
}
}
