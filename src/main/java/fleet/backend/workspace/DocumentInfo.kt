/*
 * Holds the state tracked for one open document: its id, editor document, optional file address, a
 * deferred for its removal, and a mutable timestamp and last edit id. The companion keeps one
 * process-wide shared key string behind static accessors. When the class initializes, it resolves
 * two call sites through a bootstrap method looked up on StringDecoder. Each outcome, either the
 * resolved value or the linkage error raised while resolving it, is cached in its own atomic array
 * slot, so later calls reuse or rethrow it. The init block reads through the first site and stores
 * a value through the second only when the read returns null.
 */
package fleet.backend.workspace

import com.intellij.openapi.editor.Document
import fleet.api.FileAddress
import fleet.api.StringDecoder
import fleet.util.UID
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CompletableDeferred

/**
 * Equality and hashCode are derived from all six constructor properties, including the mutable
 * timestamp and lastEditId, so changing those alters the hash of an instance already used as a map
 * key or set element.
 */
data class DocumentInfo(
  val id: UID,
  val document: Document,
  val fileAddress: FileAddress?,
  val documentRemoved: CompletableDeferred<Unit>,
  var timestamp: Long,
  var lastEditId: UID?,
) {

  companion object {
    private var sharedKey: String? = null

    @JvmStatic
    fun setSharedKey(value: String?) {
      sharedKey = value
    }

    @JvmStatic
    fun getSharedKey(): String? = sharedKey

    // Lazily linked call sites: 0 = read, 1 = bootstrap handle, 2 = storeSharedKey
    private val cells = AtomicReferenceArray<Linkage>(3)

    /**
     * Records either a resolved value or the error from resolving it; get rethrows that error, so
     * a failed link fails the same way on every later call.
     */
    private class Linkage(val value: Any?, val error: LinkageError?) {
      fun get(): Any? {
        if (error != null) {
          throw error
        }
        return value
      }
    }

    private fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
      // compareAndSet fills the slot only while it is empty, so when two threads race, the first
      // stored Linkage wins and the re-read returns it to both.
      cells.compareAndSet(cell, null, Linkage(value, error))
      return cells.get(cell)
    }

    private fun privateLookup(): MethodHandles.Lookup =
      MethodHandles.privateLookupIn(DocumentInfo::class.java, MethodHandles.lookup())

    /**
     * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
     * requested type; Errors pass through unchanged and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    private fun linkSite(bootstrap: MethodHandle, lookup: MethodHandles.Lookup, name: String, type: MethodType): Any {
      try {
        val made = bootstrap.invokeWithArguments(lookup, name, type)
        if (made !is CallSite) {
          throw ClassCastException()
        }
        if (made.target.type() != type) {
          throw WrongMethodTypeException()
        }
        return made
      } catch (error: Error) {
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError subtype, for example
     * NoSuchMethodException to NoSuchMethodError, and keeps the original cause; a cause that is
     * already a LinkageError is returned as is.
     */
    private fun failure(thrown: ReflectiveOperationException): LinkageError {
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
      error.initCause(cause ?: thrown)
      return error
    }

    private fun bootstrapHandle(): MethodHandle {
      var linked = cells.get(1)
      if (linked == null) {
        linked = try {
          keep(
            1,
            MethodHandles.lookup().findStatic(
              StringDecoder::class.java,
              "a",
              MethodType.methodType(
                CallSite::class.java,
                MethodHandles.Lookup::class.java,
                String::class.java,
                MethodType::class.java,
              ),
            ),
            null,
          )
        } catch (error: ReflectiveOperationException) {
          keep(1, null, failure(error))
        } catch (error: LinkageError) {
          keep(1, null, error)
        }
      }
      return linked.get() as MethodHandle
    }

    private fun read(first: Long, second: Long): String? {
      var linked = cells.get(0)
      if (linked == null) {
        linked = try {
          keep(
            0,
            linkSite(
              bootstrapHandle(),
              privateLookup(),
              "\u00d9",
              MethodType.methodType(String::class.java, Long::class.java, Long::class.java),
            ),
            null,
          )
        } catch (error: LinkageError) {
          keep(0, null, error)
        }
      }
      // The linked target takes two longs and returns a nullable String.
      return (linked.get() as CallSite).target.invokeWithArguments(first, second) as String?
    }

    private fun storeSharedKey(value: Any, first: Long, second: Long) {
      var linked = cells.get(2)
      if (linked == null) {
        linked = try {
          keep(
            2,
            linkSite(
              bootstrapHandle(),
              privateLookup(),
              "\u00d9",
              MethodType.methodType(Void.TYPE, Any::class.java, Long::class.java, Long::class.java),
            ),
            null,
          )
        } catch (error: LinkageError) {
          keep(2, null, error)
        }
      }
      (linked.get() as CallSite).target.invokeWithArguments(value, first, second)
    }

    init {
      // Runs once during companion initialization; a linkage error thrown here propagates out of
      // class initialization.
      if (read(6165721155107859461L, 117890576111248L) == null) {
        storeSharedKey("oXFl9b", 6165938561726297687L, 117890576111248L)
      }
    }
  }

  override fun toString() =
    "DocumentInfo(id=${id}" +
    ", document=${document}" +
    ", fileAddress=${fileAddress}" +
    ", documentRemoved=${documentRemoved}" +
    ", timestamp=${timestamp}" +
    ", lastEditId=${lastEditId})"
}
