/*
 * Turns editor markup model changes into a stream of signals for a coroutine producer. A listener
 * sends Unit whenever a highlighter is added or is about to be removed. It also keeps the shared
 * TreeMap of removed highlighter ids current, dropping an id when a highlighter with that id is
 * added again. Some calls go through method-handle call sites that are linked lazily through a
 * bootstrap method on StringDecoder. Each link result, or the LinkageError it raised, is stored
 * once in a slot of a shared six-cell array and reused on every later call.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import fleet.api.StringDecoder
import fleet.backend.newProjectDisposable
import fleet.util.UID
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<Unit>.markupModelUpdates(
  project: Project,
  markupModelEx: MarkupModelEx,
  receiver: BackendDaemonApi,
  documentId: UID,
  id2RemovedId: TreeMap<Long, Long>,
) {
  // The result is used only in the null check below; when it is null, awaitClose is never reached
  // and this function does not dispose the disposable.
  val serializers = decodeEntrySite(5577215750221611454L, 28904491207814L)
  val disposable = newProjectDisposable(project)
  try {
    // The listener is tied to the project disposable, so disposing it in awaitClose ends the
    // registration along with the producer.
    markupModelEx.addMarkupModelListener(disposable, MarkupModelUpdateListener(receiver, this, documentId, id2RemovedId))
  }
  catch (e: IllegalStateException) {
    // the exception returned by the first site is thrown and caught again before passing through the second one
    val rethrown = try {
      throw illegalStateSite3(e, 5633519276439189611L, 28904491207814L)
    }
    catch (e2: IllegalStateException) {
      e2
    }
    // The exception that the second site returns replaces the original IllegalStateException as
    // the one that propagates.
    throw illegalStateSite4(rethrown, 5633519276439189611L, 28904491207814L)
  }
  if (serializers != null) {
    // awaitClose suspends until the channel is closed or the scope is cancelled, and then runs
    // this block.
    awaitClose {
      Disposer.dispose(disposable)
    }
  }
}

private class MarkupModelUpdateListener(
  private val receiver: BackendDaemonApi,
  private val channel: SendChannel<Unit>,
  private val documentId: UID,
  private val id2RemovedId: TreeMap<Long, Long>,
) : MarkupModelListener {
  override fun afterAdded(rangeHighlighterEx: RangeHighlighterEx) {
    // Because an add clears the id, the map holds only ids whose latest event was a removal; for
    // example, removing 7 and then adding 7 leaves 7 absent.
    id2RemovedId.remove(rangeHighlighterEx.id)
    // trySend never suspends, and a failed send is ignored, so several changes may collapse into
    // one signal.
    channel.trySend(Unit)
  }

  override fun beforeRemoved(rangeHighlighterEx: RangeHighlighterEx) {
    // Both the key and the value are the highlighter id.
    id2RemovedId[rangeHighlighterEx.id] = rangeHighlighterEx.id
    channel.trySend(Unit)
  }
}

private fun identityIllegalState(e: IllegalStateException): IllegalStateException = e

private fun decodeEntrySite(first: Long, second: Long): Array<DataSerializer<*, *>>? {
  // Slot 0 is linked at most once; a LinkageError is cached too, so every later call rethrows that
  // same error through get.
  var linked = ImplHelper.cells.get(0)
  if (linked == null) {
    linked = try {
      ImplHelper.keep(0, ImplHelper.handleCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", decodeEntryType()), null)
    }
    catch (e: LinkageError) {
      ImplHelper.keep(0, null, e)
    }
  }
  try {
    // invokeExact needs the exact type (long, long) returning a DataSerializer array, which the
    // cast supplies to the call.
    return (linked.get() as CallSite).target.invokeExact(first, second) as Array<DataSerializer<*, *>>?
  }
  catch (e: Throwable) {
    throw ImplHelper.passThrow<Throwable>(e)
  }
}

/**
 * Holds either a linked value or the LinkageError that linking raised, never replacing either once
 * it is stored in a cell.
 */
private class ImplHelper(
  @JvmField
  val value: Any?,

  @JvmField
  val error: LinkageError?,
) {
  fun get(): Any? {
    if (error != null) {
      throw error
    }
    return value
  }

  companion object {
    @JvmField
    val cells = AtomicReferenceArray<ImplHelper>(6)

    fun keep(cell: Int, value: Any?, error: LinkageError?): ImplHelper {
      // compareAndSet keeps the first result; if two threads link at the same time, both get back
      // whichever object was stored first.
      cells.compareAndSet(cell, null, ImplHelper(value, error))
      return cells.get(cell)
    }

    fun handleConstant(bootstrapHandle: MethodHandle, vararg args: Any?): Any? {
      try {
        val bootstrapMethodType = bootstrapHandle.type()
        // A valid bootstrap method must take a Lookup first, followed by at least one more
        // parameter.
        if (bootstrapMethodType.parameterCount() < 2 || bootstrapMethodType.parameterType(0) != MethodHandles.Lookup::class.java) {
          throw BootstrapMethodError()
        }
        return MethodHandles.identity(args[2] as Class<*>).invoke(bootstrapHandle.invokeWithArguments(*args))
      }
      catch (e: Error) {
        throw e
      }
      catch (e: Throwable) {
        throw BootstrapMethodError(e)
      }
    }

    fun handleCallSite(bootstrapHandle: MethodHandle, vararg args: Any?): Any? {
      try {
        val result = bootstrapHandle.invokeWithArguments(*args)
        if (result !is CallSite) throw ClassCastException()
        // args[2] is the expected MethodType; a call site whose target has any other type is
        // rejected.
        if (result.target.type() != args[2]) throw WrongMethodTypeException()
        return result
      }
      catch (e: Error) {
        throw e
      }
      catch (e: Throwable) {
        throw BootstrapMethodError(e)
      }
    }

    /**
     * Maps reflective failures to linkage errors, for example NoSuchMethodException to
     * NoSuchMethodError; a LinkageError already wrapped as the cause is returned unchanged.
     */
    fun linkageFailure(cause: ReflectiveOperationException): LinkageError {
      val nested = cause.cause
      if (nested is LinkageError) {
        return nested
      }
      var e: LinkageError = IncompatibleClassChangeError(cause.message)
      if (cause is IllegalAccessException) {
        e = IllegalAccessError(cause.message)
      }
      if (cause is NoSuchMethodException) {
        e = NoSuchMethodError(cause.message)
      }
      if (cause is NoSuchFieldException) {
        e = NoSuchFieldError(cause.message)
      }
      e.initCause(cause.cause ?: cause)
      return e
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Throwable> passThrow(x: Throwable): RuntimeException {
      throw x as T
    }
  }
}

private fun bootstrapHandle(): MethodHandle {
  // Slot 1 caches the static handle with the signature (Lookup, String, MethodType) returning
  // CallSite, or the error from looking it up.
  var linked = ImplHelper.cells.get(1)
  if (linked == null) {
    linked = try {
      ImplHelper.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
    }
    catch (e: ReflectiveOperationException) {
      ImplHelper.keep(1, null, ImplHelper.linkageFailure(e))
    }
    catch (e: LinkageError) {
      ImplHelper.keep(1, null, e)
    }
  }
  return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType = MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
private fun decodeEntryType(): MethodType = MethodType.methodType(
  arrayOf<DataSerializer<*, *>>().javaClass, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
private fun illegalStateType(): MethodType = MethodType.methodType(
  IllegalStateException::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)

/**
 * Works like decodeEntrySite, but the caller picks the slot and the target type is (Object, long,
 * long) returning IllegalStateException.
 */
private fun illegalStateSite(cell: Int, value: Any?, first: Long, second: Long): IllegalStateException {
  var linked = ImplHelper.cells.get(cell)
  if (linked == null) {
    linked = try {
      ImplHelper.keep(cell, ImplHelper.handleCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", illegalStateType()), null)
    }
    catch (e: LinkageError) {
      ImplHelper.keep(cell, null, e)
    }
  }
  try {
    return (linked.get() as CallSite).target.invokeExact(value, first, second) as IllegalStateException
  }
  catch (e: Throwable) {
    throw ImplHelper.passThrow<Throwable>(e)
  }
}

/**
 * Slots 4 and 5 keep the two exception sites linked independently of each other.
 */
private fun illegalStateSite3(value: Any?, first: Long, second: Long): IllegalStateException = illegalStateSite(4, value, first, second)
private fun illegalStateSite4(value: Any?, first: Long, second: Long): IllegalStateException = illegalStateSite(5, value, first, second)
