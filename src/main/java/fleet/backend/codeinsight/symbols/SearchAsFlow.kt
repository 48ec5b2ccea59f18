/*
 * Turns a search contributor's callback-driven search into a coroutine Flow, backed by a small
 * cache of lazily linked call sites. searchAsFlow opens a channelFlow, gets an int array from a
 * cached call site, and launches SearchAsFlowBlock with a processor that forwards each found item
 * into the channel. decodeSite, decodeHandle and identitySite share one six-slot
 * AtomicReferenceArray. Each slot keeps either the linked value or the linkage error, so a failed
 * link is rethrown on later calls instead of being retried.
 */
package fleet.backend.codeinsight.symbols

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.util.Processor
import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/**
 * Holds the outcome of one linking attempt: either a value or the LinkageError that linking
 * raised.
 */
private class CallSiteLinkage private constructor(
  private val value: Any?,
  private val error: LinkageError?,
) {

  fun get(): Any? {
    if (error != null) throw error
    return value
  }

  companion object {
    val cells: AtomicReferenceArray<CallSiteLinkage?> = AtomicReferenceArray(6)

    fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
      // compareAndSet keeps only the first entry stored in a slot, so when two threads link at
      // once both get back the winner read on the next line.
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
      return cells.get(cell)!!
    }

    /**
     * Runs a bootstrap and checks that it produced a CallSite whose target type equals
     * arguments[2]; Errors pass through unchanged and any other Throwable is wrapped in
     * BootstrapMethodError.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? =
      try {
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is CallSite) throw ClassCastException()
        if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
        made
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }

    /**
     * Accepts only bootstraps with at least two parameters whose first parameter is a Lookup; the
     * result is passed through an identity handle typed by the Class in arguments[2].
     */
    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? =
      try {
        val type = bootstrap.type()
        if (type.parameterCount() >= 2 && type.parameterType(0) == MethodHandles.Lookup::class.java)
          MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        else throw BootstrapMethodError()
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }

    /**
     * A LinkageError cause is returned as is; otherwise the reflective exception type picks the
     * matching error, defaulting to IncompatibleClassChangeError, with the cause attached.
     */
    fun failure(thrown: ReflectiveOperationException): LinkageError {
      val cause = thrown.cause
      if (cause is LinkageError) return cause
      var error: LinkageError = IncompatibleClassChangeError(thrown.message)
      if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
      if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
      if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
      error.initCause(cause ?: thrown)
      return error
    }

    @Suppress("ThrowableNotThrown")
    fun pass(thrown: Throwable): RuntimeException {
      throw thrown
    }
  }
}

private fun decodeSite(p0: Long, p1: Long): IntArray? {
  val linked = CallSiteLinkage.cells.get(0) ?: try {
    // Slot 0 caches the site linked for the (long, long) to IntArray shape.
    CallSiteLinkage.keep(0, CallSiteLinkage.site(decodeHandle(), MethodHandles.lookup(), "\u00d9", decodeEntryType()), null)
  }
  catch (error: LinkageError) {
    CallSiteLinkage.keep(0, null, error)
  }
  try {
    // invokeExact needs an exact match, so this call's signature must equal decodeEntryType or it
    // fails with WrongMethodTypeException.
    return linked.get().let { (it as CallSite).target }.invokeExact(p0, p1) as IntArray?
  }
  catch (thrown: Throwable) {
    return throw CallSiteLinkage.pass(thrown)
  }
}

private fun decodeHandle(): MethodHandle =
  (CallSiteLinkage.cells.get(1) ?: try {
    // Slot 1 caches the bootstrap handle, which decodeSite and identitySite both reuse.
    CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
  }
  catch (error: ReflectiveOperationException) {
    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
  }
  catch (error: LinkageError) {
    CallSiteLinkage.keep(1, null, error)
  }).get() as MethodHandle

private val decodeEntryType = { MethodType.methodType(IntArray::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType) }

private val bootstrapType = { MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java) }

@Suppress("ThrowableNotThrown")
private fun identityError(e: IllegalStateException): IllegalStateException {
  return e
}

private val identityType = { MethodType.methodType(IllegalStateException::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType) }

// Each cell holds its own linked call site for passing a caught exception through.
@Suppress("ThrowableNotThrown")
private fun identitySite(cell: Int, p0: Any?, p1: Long, p2: Long): IllegalStateException {
  val linked = CallSiteLinkage.cells.get(cell) ?: try {
    CallSiteLinkage.keep(cell, CallSiteLinkage.site(decodeHandle(), MethodHandles.lookup(), "\u00d9", identityType()), null)
  }
  catch (error: LinkageError) {
    CallSiteLinkage.keep(cell, null, error)
  }
  try {
    // The (Any?, Long, Long) to IllegalStateException call shape must equal identityType for
    // invokeExact to succeed.
    return linked.get().let { (it as CallSite).target }.invokeExact(p0, p1, p2) as IllegalStateException
  }
  catch (thrown: Throwable) {
    return throw CallSiteLinkage.pass(thrown)
  }
}

fun searchAsFlow(contributor: SearchEverywhereContributor<Any>, query: String): Flow<Any> =
  channelFlow<Any> {
    val decoded = decodeSite(238977785232040548L, 28206469481139L)
    val indicator = EmptyProgressIndicator()
    // trySend never suspends, and it returns false when the channel refuses the item, for example
    // after close; that false tells the contributor to stop.
    val processor = Processor<Any> { foundItem -> channel.trySend(foundItem).isSuccess }
    try {
      launch {
        // Running the block in a child coroutine lets the producer go on to awaitClose.
        @Suppress("UNCHECKED_CAST") SearchAsFlowBlock(indicator, contributor, query, processor, this@channelFlow as ProducerScope<Any?>)(this)
      }
      if (decoded == null) return@channelFlow
      // Keeps the channel open until the collector stops, then cancels the indicator so the
      // contributor's search ends too.
      awaitClose { indicator.cancel() }
    }
    catch (e: IllegalStateException) {
      // A caught state exception goes through two linked sites before it is rethrown.
      val relinked = try {
        throw identitySite(4, e, 31623564440865793L, 28206469481139L)
      }
      catch (e2: IllegalStateException) {
        e2
      }
      throw identitySite(5, relinked, 31623564440865793L, 28206469481139L)
    }
  }
