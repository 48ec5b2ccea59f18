/*
 * Streams the results of a Query into a coroutine producer channel from inside readAction. invoke
 * walks the query with a processor that passes each element to sendIfPresent. sendIfPresent skips
 * an element when it is null or the serializer lookup gives null. Otherwise it blocks until the
 * channel takes the element and tells the query to stop once a send fails. The lookup and two
 * exception wrappers go through call sites built lazily by a bootstrap method on StringDecoder.
 * The call sites and the bootstrap handle are cached in four slots of an atomic array, where the
 * first stored value wins and linking errors are rethrown each time.
 */
package fleet.backend.codeinsight

import com.intellij.util.Processor
import com.intellij.util.Query
import fleet.api.StringDecoder
import fleet.backend.readAction
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking

internal class QueryReadAction(
  private val query: Query<Any>,
  private val scope: ProducerScope<Any>
) : () -> Unit {
  override fun invoke() {
    // The whole query walk, including any blocking sends, runs inside this single readAction call.
    readAction {
      // Iteration stops when sendIfPresent throws or returns false because the channel no longer accepts elements.
      query.forEach(Processor<Any> { sendIfPresent(scope, it) })
    }
  }
  
  companion object {
    private fun passThrough(e: RuntimeException): RuntimeException {
      return e
    }
    
    /**
     * Returning true tells the query to go on to the next element; false makes forEach stop.
     * Example: elements a, null, b on an open channel send a and b, and the null is passed over
     * with true.
     */
    private fun sendIfPresent(scope: ProducerScope<Any>, o: Any?): Boolean {
      // The same key is passed to the serializer lookup and to both exception wrappers in this
      // call.
      val key = 3513828871581L
      val serializers: Array<DataSerializer<*, *>>? = decodeSerializers(-8323398305798717275L, key)
      try {
        try {
          // When the serializer lookup returns null, every element is skipped, yet the query still
          // runs to its end.
          if (serializers == null || o == null) {
            return true
          }
        }
        catch (e: RuntimeException) {
          // The RuntimeException thrown here is itself caught by the outer handler, so it reaches
          // the caller only after wrapSendRuntime has built a replacement from it.
          throw wrapRuntime(e, -8128214196166591772L, key)
        }
        // Blocks this thread, still inside the read action, until the channel accepts the element
        // or is closed. A failed send returns false so iteration stops.
        return scope.trySendBlocking(o).isSuccess
      }
      catch (e: RuntimeException) {
        // Covers runtime exceptions from trySendBlocking as well as the wrapped one from the null
        // check, using slot 3's call site.
        throw wrapSendRuntime(e, -8128214196166591772L, key)
      }
    }
    
    /**
     * Links the call site in slot 0 on first use and then calls its target with the two longs to
     * get the serializer array or null.
     */
    private fun decodeSerializers(p0: Long, p1: Long): Array<DataSerializer<*, *>>? {
      var linked = Linkage.cells.get(0)
      if (linked == null) {
        linked = try {
          // site passes the lookup, a name and the expected type to the bootstrap, and rejects a
          // call site whose target type differs.
          Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", decodeSerializersType()), null)
        }
        catch (error: LinkageError) {
          // A failed link is cached, so every later lookup rethrows the same error without trying
          // again.
          Linkage.keep(0, null, error)
        }
      }
      try {
        // invokeExact needs an exact type match, so this cast and decodeSerializersType must
        // agree.
        return (linked!!.get() as CallSite).target.invokeExact(p0, p1) as Array<DataSerializer<*, *>>?
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }
    
    /**
     * Resolves StringDecoder's static method "a" once into slot 1; all three call sites in this
     * class are bootstrapped with it.
     */
    private fun bootstrapHandle(): MethodHandle {
      var linked = Linkage.cells.get(1)
      if (linked == null) {
        linked = try {
          Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
        }
        catch (error: ReflectiveOperationException) {
          // Reflective failures are converted to the matching LinkageError before being cached.
          Linkage.keep(1, null, Linkage.failure(error))
        }
        catch (error: LinkageError) {
          Linkage.keep(1, null, error)
        }
      }
      return linked!!.get() as MethodHandle
    }
    
    private fun bootstrapType(): MethodType {
      val argTypes0: Array<Class<*>> = arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, argTypes0)
    }
    
    /**
     * (long, long) returning an array of DataSerializer, which is the type the serializer call
     * site must have.
     */
    private fun decodeSerializersType(): MethodType {
      val argTypes0: Array<Class<*>> = arrayOf(Long::class.java, Long::class.java)
      return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, argTypes0)
    }
    
    /**
     * Builds the exception to throw for a failure in the null check; its call site is linked once
     * into slot 2.
     */
    private fun wrapRuntime(p0: Any?, p1: Long, p2: Long): RuntimeException {
      var linked = Linkage.cells.get(2)
      if (linked == null) {
        linked = try {
          Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapRuntimeType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(2, null, error)
        }
      }
      try {
        return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }
    
    /**
     * Has the same type as wrapRuntime but its own call site in slot 3, so the send-failure path
     * is linked and cached separately.
     */
    private fun wrapSendRuntime(p0: Any?, p1: Long, p2: Long): RuntimeException {
      var linked = Linkage.cells.get(3)
      if (linked == null) {
        linked = try {
          Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapRuntimeType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(3, null, error)
        }
      }
      try {
        return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }
    
    /**
     * (Object, long, long) returning RuntimeException, shared by both wrapper call sites.
     */
    private fun wrapRuntimeType(): MethodType {
      val argTypes0: Array<Class<*>> = arrayOf(Any::class.java, Long::class.java, Long::class.java)
      return MethodType.methodType(RuntimeException::class.java, argTypes0)
    }
    
    // Caches a linked value, or the error raised while linking it.
    private class Linkage(private val value: Any?, private val error: LinkageError?) {
      /**
       * A stored linking error is rethrown on every read, never cleared.
       */
      fun get(): Any? {
        if (error != null) {
          throw error
        }
        return value
      }
      
      companion object {
        /**
         * Four slots: 0 serializer site, 1 bootstrap handle, 2 null-check wrapper site, 3 send
         * wrapper site.
         */
        val cells: AtomicReferenceArray<Linkage?> = AtomicReferenceArray<Linkage?>(4)
        
        /**
         * Only an empty slot is filled; a thread that loses the race gets the value already
         * stored.
         */
        fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
          cells.compareAndSet(cell, null, Linkage(value, error))
          return cells.get(cell)!!
        }
        
        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals the
         * requested type in arguments[2].
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
          try {
            val made: Any? = bootstrap.invokeWithArguments(*arguments)
            if (made !is CallSite)
              throw ClassCastException()
            if (made.target.type() != arguments[2])
              throw WrongMethodTypeException()
            return made
          }
          catch (error: Error) {
            throw error
          }
          catch (thrown: Throwable) {
            // Non-Error failures become BootstrapMethodError, which callers then cache as the
            // slot's error.
            throw BootstrapMethodError(thrown)
          }
        }
        
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
          try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java)
              throw BootstrapMethodError()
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
         * Chooses the LinkageError that matches the reflective exception. Example: an
         * IllegalAccessException without a cause becomes an IllegalAccessError with that exception
         * as its cause; other kinds fall back to IncompatibleClassChangeError.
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
         * Rethrows its argument unchanged; callers write throw around it only to satisfy the
         * compiler.
         */
        fun pass(thrown: Throwable): RuntimeException {
          throw thrown
        }
      }
    }
  }
}
