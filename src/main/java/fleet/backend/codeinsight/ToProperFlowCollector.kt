/*
 * Feeds a query's results into this producer channel by running ProperFlowBody.body inside a
 * nested coroutine scope, gated and guarded by call sites resolved through method handles.
 * collectInto gets a serializer array from linkedSerializers and proceeds only if it is non-null.
 * An IllegalStateException escaping the nested work is swapped for the one linkedException's call
 * site returns. Resolved targets and lookup failures are cached per slot in LinkageCell.cells,
 * first writer wins, so resolution normally runs once and a failure is rethrown on each later
 * call.
 */
package fleet.backend.codeinsight

import com.intellij.util.Query
import fleet.api.StringDecoder
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.ProducerScope

/**
 * Runs [ProperFlowBody.body] for the query and this channel inside a nested coroutine scope.
 */
 public object ToProperFlowCollector {
  public  suspend fun ProducerScope<Any?>.collectInto(query: Query<*>) {
    val serializers: Array<DataSerializer<*, *>>? = linkedSerializers(1725215470390287145L, 114561203901969L)
    try {
      // coroutineScope suspends until body and any children started in that scope finish, and the
      // channel passed on is this receiver, not the new scope.
      if (serializers != null) coroutineScope { ProperFlowBody.body(query, this@collectInto) }
    }
    catch (thrown: IllegalStateException) {
      // Whatever the exception call site returns for the caught exception and the two longs is
      // thrown instead of the original.
      throw linkedException(thrown, 1494682536491375322L, 114561203901969L)
    }
  }

/**
 * Caches one resolution outcome: get returns the value or rethrows the stored LinkageError, so a
 * lookup that failed once fails the same way on every call.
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
     * Five slots, of which this file uses 0 (serializers call site), 1 (bootstrap handle) and 4
     * (exception call site).
     */
    val cells: AtomicReferenceArray<LinkageCell?> = AtomicReferenceArray<LinkageCell?>(5)
    fun keep(cell: Int, value: Any?,error: LinkageError?): LinkageCell {
      // Only an empty slot is filled; when two threads resolve at once, both return the cell that
      // landed first.
      cells.compareAndSet(cell, null, LinkageCell(value, error))
      return cells.get(cell)!!
    }
    /**
     * Runs the bootstrap and checks that it produced a CallSite whose target type equals the
     * MethodType in arguments[2]; Errors are rethrown as is and anything else becomes
     * BootstrapMethodError.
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
     * Rejects bootstraps with fewer than two parameters or without a leading Lookup, then casts
     * the bootstrap's result to the class in arguments[2] through an identity handle.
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
     * Turns a reflective exception into a LinkageError of the same kind, e.g.
     * IllegalAccessException becomes IllegalAccessError, keeping the original cause or the
     * exception itself as cause.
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
    // The exact-invoke signature must equal serializersType, two primitive longs returning a
    // DataSerializer array, or the call throws WrongMethodTypeException.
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
    // The exact-invoke signature must equal exceptionType: an Any and two primitive longs,
    // returning IllegalStateException.
    return (linked.get() as CallSite).target.invokeExact(thrown, code, seed) as IllegalStateException
  }
  catch (failure: Throwable) {
    LinkageCell.pass( failure  )
  }
}

private fun bootstrapHandle(): MethodHandle {
  var linked = LinkageCell.cells.get(1) ?: try {
    // Resolves StringDecoder's static a with the bootstrap signature; reflective failures are
    // converted by failure and cached like any other LinkageError.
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
  // An empty array's javaClass supplies the DataSerializer array class as the return type.
  return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, parameters)
}

private fun exceptionType(): MethodType {
  var parameters: Array<Class<*>> = arrayOf(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
  return MethodType.methodType(IllegalStateException::class.java, parameters)
}
}
