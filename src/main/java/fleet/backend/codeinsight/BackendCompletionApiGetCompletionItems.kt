/*
 * Runs one completion request for a document. The companion's invoke builds an instance and then
 * loops: each pass checks that parentJob is still active, builds a completion context on the UI
 * thread through invokeAndWait, and tries CompletionPerformed inside a smart read action that does
 * not wait. The loop ends when that step returns true. Any throwable from the loop completes
 * responseDeferred exceptionally before it is rethrown. Call sites are linked lazily through a
 * static handle on StringDecoder, and each result is cached in a shared six-slot array, so the
 * first value stored for a slot is what later calls read.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import fleet.api.StringDecoder
import fleet.backend.FleetEditor
import fleet.backend.invokeAndWait
import fleet.backend.smartReadActionNoWaiting
import fleet.backend.workspace.DocumentInfo
import fleet.backend.workspace.FleetConnection
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.completion.CompletionResponse
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

/**
 * The companion's invoke builds instances from these same fields and then runs the request loop on
 * them.
 */
internal class BackendCompletionApiGetCompletionItems (
  private val parentJob: Job,
  private val receiver: BackendCompletionApi,
  private val project: Project,
  private val responseDeferred: CompletableDeferred<CompletionResponse>,
  private val editor: FleetEditor,
  private val offsetRangeMarker: RangeMarker,
  private val completionType: CompletionType,
  private val docInfo: DocumentInfo
) {

  // Result of linking one call site, or the error that linking raised.
  private class CompletionLinkageCell(val value: Any?, val error: LinkageError?) {
    /**
     * Rethrows the stored LinkageError on each call, so a slot that failed to link fails the same
     * way again instead of repeating the lookup.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      @Suppress("UNCHECKED_CAST")
      val cells = AtomicReferenceArray<CompletionLinkageCell>(6)
      @Suppress("UNCHECKED_CAST")
      fun keep(cell: Int, value: Any?, error: LinkageError?): CompletionLinkageCell {
        // compareAndSet keeps only the first cell stored in a slot; if two threads link at once,
        // the later one's cell is dropped and both return the cell read back from the array.
        cells.compareAndSet(cell, null, CompletionLinkageCell(value, error))
        return cells[cell]
      }
      /**
       * Declared Nothing so callers can use it where a return value is required; the throwable is
       * rethrown unwrapped.
       */
      fun pass(throwable: Throwable): Nothing = throw throwable
      fun site(bootstrap: MethodHandle, vararg arguments: Any): Any? =
        try {
          // The bootstrap receives the lookup, the name and the expected MethodType, which is
          // arguments[2]. The result must be a CallSite whose target has exactly that type, so the
          // later invokeExact gets the signature it was written for.
          val linked = bootstrap.invokeWithArguments(*arguments)
          if (linked !is CallSite) throw ClassCastException()
          if (linked.target.type() != arguments[2]) throw WrongMethodTypeException()
          linked
        } catch (throwable: Throwable) {
          // Errors, LinkageErrors included, pass through unchanged, and anything else is wrapped
          // in BootstrapMethodError, which is itself a LinkageError, so callers need only catch
          // LinkageError to record a failure in a slot.
          when (throwable) {
            is Error -> throw throwable
            else -> throw BootstrapMethodError(throwable)
          }
        }
      fun constant(bootstrap: MethodHandle, vararg arguments: Any): Any? =
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (throwable: Throwable) {
          when (throwable) {
            is Error -> throw throwable
            else -> throw BootstrapMethodError(throwable)
          }
        }
      /**
       * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as it
       * is; otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
       * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and any other
       * kind becomes IncompatibleClassChangeError.
       */
      fun failure(exception: ReflectiveOperationException): LinkageError {
        (exception.cause as? LinkageError)?.let { return it }
        var error = IncompatibleClassChangeError(exception.message)
        if (exception is IllegalAccessException) error = IllegalAccessError(exception.message)
        if (exception is NoSuchMethodException) error = NoSuchMethodError(exception.message)
        if (exception is NoSuchFieldException) error = NoSuchFieldError(exception.message)
        // Attaches the cause, or the exception itself when there is none, so the original trace
        // stays reachable.
        error.initCause(exception.cause ?: exception)
        return error
      }
    }
  }

  private fun serializersType(): MethodType {
    // The site type takes two primitive longs and returns an array of DataSerializer.
    return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, arrayOf<Class<*>>(Long::class.java, Long::class.java))
  }

  private fun decoderType(): MethodType {
    // The bootstrap signature is (Lookup, String, MethodType) returning CallSite; findStatic fails
    // unless StringDecoder.a is a static method of exactly this type.
    return MethodType.methodType(CallSite::class.java, arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))
  }

  /**
   * Every site method calls this first, so a failed lookup cached in slot 1 surfaces as the same
   * LinkageError from each of them.
   */
  private fun decoderHandle(): MethodHandle {
    var linked = CompletionLinkageCell.cells[1]
    if (linked == null) {
      linked = try {
        CompletionLinkageCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", decoderType()), null)
      } catch (exception: ReflectiveOperationException) {
        CompletionLinkageCell.keep(1, null, CompletionLinkageCell.failure(exception))
      } catch (exception: LinkageError) {
        CompletionLinkageCell.keep(1, null, exception)
      }
    }
    return linked.get() as MethodHandle
  }

  @Suppress("UNCHECKED_CAST")
  private fun decodeSerializers(firstKey: Long, secondKey: Long): Array<DataSerializer<*, *>>? {
    var linked = CompletionLinkageCell.cells[0]
    if (linked == null) {
      linked = try {
        CompletionLinkageCell.keep(0, CompletionLinkageCell.site(decoderHandle(), MethodHandles.lookup(), "\u00d9", serializersType()), null)
      } catch (exception: LinkageError) {
        CompletionLinkageCell.keep(0, null, exception)
      }
    }
    try {
      // invokeExact requires the static types to match the site type exactly: two longs in and the
      // array type out, which site has already checked.
      return (linked.get() as CallSite).target.invokeExact(firstKey, secondKey) as Array<DataSerializer<*, *>>?
    } catch (thrown: Throwable) {
      // Throwables from the target are rethrown as they are, without wrapping.
      CompletionLinkageCell.pass(thrown)
    }
  }

  private fun throwableType(): MethodType {
    // (Object, long, long) returning Throwable, shared by slots 2 to 5.
    return MethodType.methodType(Throwable::class.java, arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java))
  }

  private fun identity(e: Throwable): Throwable {
    return e
  }

  private fun throwableSite1(thrownValue: Any, firstKey: Long, secondKey: Long): Throwable {
    var linked = CompletionLinkageCell.cells[2]
    if (linked == null) {
      linked = try {
        CompletionLinkageCell.keep(2, CompletionLinkageCell.site(decoderHandle(), MethodHandles.lookup(), "\u00d9", throwableType()), null)
      } catch (exception: LinkageError) {
        CompletionLinkageCell.keep(2, null, exception)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(thrownValue, firstKey, secondKey) as Throwable
    } catch (thrown: Throwable) {
      CompletionLinkageCell.pass(thrown)
    }
  }

  private fun throwableSite2(thrownValue: Any, firstKey: Long, secondKey: Long): Throwable {
    var linked = CompletionLinkageCell.cells[3]
    if (linked == null) {
      linked = try {
        CompletionLinkageCell.keep(3, CompletionLinkageCell.site(decoderHandle(), MethodHandles.lookup(), "\u00d9", throwableType()), null)
      } catch (exception: LinkageError) {
        CompletionLinkageCell.keep(3, null, exception)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(thrownValue, firstKey, secondKey) as Throwable
    } catch (thrown: Throwable) {
      CompletionLinkageCell.pass(thrown)
    }
  }

  /**
   * Links slot 4 in the same way as decodeSerializers, then passes the caught value and the keys
   * to the target and returns the Throwable it produces, which the caller throws.
   */
  private fun throwableSite3(thrownValue: Any, firstKey: Long, secondKey: Long): Throwable {
    var linked = CompletionLinkageCell.cells[4]
    if (linked == null) {
      linked = try {
        CompletionLinkageCell.keep(4, CompletionLinkageCell.site(decoderHandle(), MethodHandles.lookup(), "\u00d9", throwableType()), null)
      } catch (exception: LinkageError) {
        CompletionLinkageCell.keep(4, null, exception)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(thrownValue, firstKey, secondKey) as Throwable
    } catch (thrown: Throwable) {
      CompletionLinkageCell.pass(thrown)
    }
  }

  /**
   * The slot 5 counterpart of throwableSite3; invoke throws its result when completing the
   * deferred fails.
   */
  private fun throwableSite4(thrownValue: Any, firstKey: Long, secondKey: Long): Throwable {
    var linked = CompletionLinkageCell.cells[5]
    if (linked == null) {
      linked = try {
        CompletionLinkageCell.keep(5, CompletionLinkageCell.site(decoderHandle(), MethodHandles.lookup(), "\u00d9", throwableType()), null)
      } catch (exception: LinkageError) {
        CompletionLinkageCell.keep(5, null, exception)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(thrownValue, firstKey, secondKey) as Throwable
    } catch (thrown: Throwable) {
      CompletionLinkageCell.pass(thrown)
    }
  }

  /**
   * Declared Nothing so the compiler treats the end of the catch block as never returning
   * normally.
   */
  private fun rethrow(t: Throwable): Nothing {
    throw t
  }

  companion object {
    /**
     * Builds an instance from the first eight arguments and runs the extension invoke below on it
     * with scope and connection.
     */
    suspend operator fun invoke(
      parentJob: Job,
      receiver: BackendCompletionApi,
      project: Project,
      responseDeferred: CompletableDeferred<CompletionResponse>,
      editor: FleetEditor,
      offsetRangeMarker: RangeMarker,
      completionType: CompletionType,
      docInfo: DocumentInfo,
      scope: CoroutineScope,
      connection: FleetConnection
    ): Unit =
      BackendCompletionApiGetCompletionItems(parentJob, receiver, project, responseDeferred, editor, offsetRangeMarker, completionType, docInfo).invoke(
        scope,
        connection
      )
    suspend operator fun BackendCompletionApiGetCompletionItems.invoke(scope: CoroutineScope, connection: FleetConnection) {
      val siteKey = 45592005312973L
      // This runs before the try, so a linking failure here propagates directly and never
      // completes responseDeferred.
      val serializers = decodeSerializers(12792895183129845L, siteKey)
      try {
        var completionPerformed = false
        // A false result from CompletionPerformed starts another pass, which builds a fresh
        // context.
        while (!completionPerformed) {
          // Throws CancellationException once parentJob is cancelled; that ends the loop and
          // reaches the catch below like any other throwable.
          parentJob.ensureActive()
          // On every pass the context is built on the UI thread first and then handed to the read
          // action.
          val context = invokeAndWait {
            CompletionInitializer(editor, offsetRangeMarker, receiver, project, completionType)()
          }
          // The cast requires receiver to implement WorkspaceAwareApi; otherwise a
          // ClassCastException goes to the catch.
          completionPerformed = (receiver as WorkspaceAwareApi).smartReadActionNoWaiting(project) {
            CompletionPerformed(context, receiver, docInfo, responseDeferred, project)()
          }
        }
      } catch (e: Throwable) {
        try {
          // The deferred is completed first so the waiting side receives e even though e is
          // rethrown below; if the deferred is already complete, completeExceptionally returns
          // false and changes nothing.
          run { responseDeferred.completeExceptionally(e) }
          // With a non-null serializer array and an IndexNotReadyException, the error is reported
          // only through the deferred and invoke returns normally.
          if (serializers != null && e is IndexNotReadyException) return
        } catch (failure: Throwable) {
          // The failure goes through both linked sites before it is thrown.
          val linkedFailure = try {
            // Whatever the slot 4 site throws, or the Throwable it returns, is caught here and
            // becomes linkedFailure.
            throw throwableSite3(failure, 247000051756966776L, siteKey)
          } catch (thrown: Throwable) {
            thrown
          }
          // The slot 5 result is thrown instead of e, so e is not rethrown when completing the
          // deferred failed.
          throw throwableSite4(linkedFailure, 247000051756966776L, siteKey)
        }
        // Reached only after the deferred has been completed and the early return did not apply.
        rethrow(e)
      }
    }
  }
}
