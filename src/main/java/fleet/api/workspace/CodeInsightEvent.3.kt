package fleet.api.workspace

import fleet.api.StringDecoder
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class CodeInsightEvent {

  /**
   * A document was changed.
   */
  @SerialName(value = "DocumentChanged") @Serializable class DocumentChanged() : CodeInsightEvent() {
    // Links the call site kept in slot 37 on first use and invokes it.
    private fun translateException(cause: Any, key: Long, seed: Long): RuntimeException {
      val cacheSlot = 37
      // Each slot number belongs to one site; reusing 37, 45 or 46 elsewhere would make the cast
      // after get() fail. A LinkageError is stored in the slot in place of a site.
      val linked = CallSiteCache.cells.get(cacheSlot) ?: try {
        CallSiteCache.keep(cacheSlot, CallSiteCache.site(sharedBootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
      }
      catch (error: java.lang.LinkageError) {
        CallSiteCache.keep(cacheSlot, null, error)
      }
      try {
        // invokeExact needs this exact shape, (Object, long, long) returning RuntimeException,
        // matching exceptionSiteType(). Changing an argument or the cast gives a
        // WrongMethodTypeException.
        return (linked.get() as java.lang.invoke.CallSite).getTarget().invokeExact(cause, key, seed) as RuntimeException
      }
      catch (thrown: Throwable) {
        // Whatever the target throws is passed through pass() and rethrown.
        return throw CallSiteCache.pass(thrown)
      }
    }

  }

  /**
   * A document was saved.
   */
  @SerialName(value = "DocumentSaved") @Serializable data class DocumentSaved(
    val documentId: CodeInsightDocumentId,
    val timestamp: Long,
  ) : CodeInsightEvent() {
    private fun passThrough(e: RuntimeException): RuntimeException {
      return e
    }

    // Links the call site kept in slot 45 on first use and invokes it.
    private fun fetchKeys(key: Long, seed: Long): IntArray? {
      val cacheSlot = 45
      val linked = CallSiteCache.cells.get(cacheSlot) ?: try {
        CallSiteCache.keep(cacheSlot, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", keysType()), null)
      }
      catch (error: java.lang.LinkageError) {
        CallSiteCache.keep(cacheSlot, null, error)
      }
      try {
        // The (long, long) arguments and the IntArray? cast must match keysType() for invokeExact.
        return (linked.get() as java.lang.invoke.CallSite).getTarget().invokeExact(key, seed) as IntArray?
      }
      catch (thrown: Throwable) {
        return throw CallSiteCache.pass(thrown)
      }
    }

    // Looks up the bootstrap method once and keeps it in slot 46.
    private fun bootstrapHandle(): MethodHandle {
      val cacheSlot = 46
      val linked = CallSiteCache.cells.get(cacheSlot) ?: try {
        // The bootstrap takes (Lookup, String, MethodType) and returns a CallSite, as
        // bootstrapType() declares.
        CallSiteCache.keep(cacheSlot, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
      }
      catch (error: java.lang.ReflectiveOperationException) {
        // Lookup failures are wrapped by failure() before being stored, while LinkageError is
        // stored as it is.
        CallSiteCache.keep(cacheSlot, null, CallSiteCache.failure(error))
      }
      catch (error: java.lang.LinkageError) {
        CallSiteCache.keep(cacheSlot, null, error)
      }
      return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
      return MethodType.methodType(
        java.lang.invoke.CallSite::class.java,
        arrayOf<Class<*>>(MethodHandles.Lookup::class.java,java.lang.String::class.java,MethodType::class.java)
      )
    }

    private fun keysType(): MethodType {
      return MethodType.methodType(
        IntArray::class.java,
        arrayOf<Class<*>>(java.lang.Long.TYPE!!,java.lang.Long.TYPE!!)
      )
    }
  }
}
