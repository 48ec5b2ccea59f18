/*
 * Supplies a find-usages handler for one PSI element, limited to a given search scope. invoke asks
 * the find manager for the element's handler with default usage options and writes searchScope
 * into that handler's options before returning it. A serializer lookup and an exception wrapper
 * are reached through call sites linked lazily by a bootstrap method on StringDecoder. The call
 * sites and the bootstrap handle sit in fixed slots of a shared atomic array. The first value
 * stored in a slot wins, and a linking error stays cached and is rethrown on every later call.
 */
package fleet.backend.codeinsight

import com.intellij.find.findUsages.FindUsagesHandler
import com.intellij.find.findUsages.FindUsagesHandlerFactory.OperationMode
import com.intellij.find.impl.FindManagerImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.search.SearchScope
import fleet.api.StringDecoder
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class FindUsagesHandlerLambda(
  private val findManager: FindManagerImpl,
  private val target: PsiElement,
  private val searchScope: SearchScope
) : () -> FindUsagesHandler? {
  /**
   * Returns null when the serializer lookup gives a non-null array and no handler exists for the
   * target; otherwise the handler is returned with its scope replaced.
   */
  override fun invoke(): FindUsagesHandler? {
    // The same key goes to both the serializer lookup and the exception wrapper in this call.
    val key = 7089565882784L
    val serializers: Array<DataSerializer<*, *>>? = decodeSerializers(6359183930273059992L, key)
    // The handler is requested in USAGES_WITH_DEFAULT_OPTIONS mode, so its options start from the
    // defaults before the scope is overwritten.
    val handler: FindUsagesHandler? = findManager.findUsagesManager
      .getFindUsagesHandler(target, OperationMode.USAGES_WITH_DEFAULT_OPTIONS)
    try {
      if (serializers != null) {
        if (handler == null) {
          return null
        }
      }
    }
    catch (e: RuntimeException) {
      // A runtime exception raised by the checks is not rethrown itself; wrapRuntime builds a
      // replacement from it, a constant and the key, and that replacement is thrown.
      throw wrapRuntime(e, 6561494892043958137L, key)
    }
    // The scope is set on the handler's own options object, so the returned handler carries
    // searchScope instead of its default scope.
    handler!!.findUsagesOptions.searchScope = searchScope
    return handler
  }
  
  companion object {
    private fun passThrough(e: RuntimeException): RuntimeException {
      return e
    }
    
    /**
     * Links the call site in slot 0 on first use, then invokes its target with the two longs to
     * get the serializer array or null.
     */
    private fun decodeSerializers(p0: Long, p1: Long): Array<DataSerializer<*, *>>? {
      var linked = Linkage.cells.get(0)
      if (linked == null) {
        linked = try {
          // The bootstrap gets the lookup, a name and the expected method type; site rejects any
          // call site whose target type differs from that type.
          Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", decodeSerializersType()), null)
        }
        catch (error: LinkageError) {
          // Caching the error means every later call fails with the same LinkageError, and linking
          // is not retried.
          Linkage.keep(0, null, error)
        }
      }
      try {
        // invokeExact requires the argument and return types to match the site's type exactly, so
        // this cast must stay in step with decodeSerializersType.
        return (linked!!.get() as CallSite).target.invokeExact(p0, p1) as Array<DataSerializer<*, *>>?
      }
      catch (thrown: Throwable) {
        // pass rethrows the original throwable unchanged; its return type only lets this line be
        // written as a throw.
        throw Linkage.pass(thrown)
      }
    }
    
    /**
     * Resolves the static method "a" on StringDecoder once and keeps the handle in slot 1; each
     * call site in this class is built with it.
     */
    private fun bootstrapHandle(): MethodHandle {
      var linked = Linkage.cells.get(1)
      if (linked == null) {
        linked = try {
          Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
        }
        catch (error: ReflectiveOperationException) {
          // A reflective failure, such as a missing method, is turned into the matching
          // LinkageError before it is cached.
          Linkage.keep(1, null, Linkage.failure(error))
        }
        catch (error: LinkageError) {
          Linkage.keep(1, null, error)
        }
      }
      return linked!!.get() as MethodHandle
    }
    
    /**
     * The bootstrap signature: (Lookup, String, MethodType) returning CallSite.
     */
    private fun bootstrapType(): MethodType {
      val argTypes0: Array<Class<*>> = arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, argTypes0)
    }
    
    /**
     * The serializer call site's type: (long, long) returning an array of DataSerializer.
     */
    private fun decodeSerializersType(): MethodType {
      val argTypes0: Array<Class<*>> = arrayOf(Long::class.java, Long::class.java)
      return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, argTypes0)
    }
    
    /**
     * Same linking pattern as decodeSerializers, but in slot 2 and with a type that takes the
     * caught exception and two longs and returns the exception to throw.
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
    
    private fun wrapRuntimeType(): MethodType {
      val argTypes0: Array<Class<*>> = arrayOf(Any::class.java, Long::class.java, Long::class.java)
      return MethodType.methodType(RuntimeException::class.java, argTypes0)
    }
    
    // Caches a linked value, or the error raised while linking it.
    private class Linkage(private val value: Any?, private val error: LinkageError?) {
      /**
       * If linking failed, each read rethrows the stored error, so a broken link fails the same
       * way every time.
       */
      fun get(): Any? {
        if (error != null) {
          throw error
        }
        return value
      }
      
      companion object {
        /**
         * Slot 0 holds the serializer call site, slot 1 the bootstrap handle and slot 2 the
         * exception-wrapper call site.
         */
        val cells: AtomicReferenceArray<Linkage?> = AtomicReferenceArray<Linkage?>(3)
        
        /**
         * compareAndSet stores only into an empty slot, so racing threads that link the same slot
         * all return the one value that got stored first.
         */
        fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
          cells.compareAndSet(cell, null, Linkage(value, error))
          return cells.get(cell)!!
        }
        
        /**
         * Invokes the bootstrap with the lookup, name and type, and checks that the result is a
         * CallSite whose target type equals the requested type.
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
         * Maps a reflective exception to a LinkageError. Example: a NoSuchMethodException with no
         * cause becomes a NoSuchMethodError whose cause is that exception; a cause that is already
         * a LinkageError is returned as it is.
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
         * Always throws; the declared return type only lets callers write throw Linkage.pass(...).
         */
        fun pass(thrown: Throwable): RuntimeException {
          throw thrown
        }
      }
    }
  }
}
