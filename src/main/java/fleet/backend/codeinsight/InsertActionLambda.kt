/*
 * Applies one completion insertion inside an editor and packages the resulting document operation,
 * the new caret offsets and any captured snippet into an InsertionResult. InsertActionLambda holds
 * every input. When it is invoked with a coroutine context, computeInsertionResult validates the
 * file, runs a CollectionResult inside editor.collectDocumentChangesAndTemplate and reads the
 * caret offsets back through a shared Ref. A RuntimeException raised while reading the results is
 * handed, with two fixed keys, to a call site that is linked on first use through a bootstrap
 * method looked up on StringDecoder. Linkage keeps each linked handle or linkage failure in an
 * atomic two-slot array, and later calls reuse what was stored.
 */
package fleet.backend.codeinsight

import andel.operation.Operation
import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.project.Project
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.StringDecoder
import fleet.backend.FleetEditor
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * Applies the completion insertion inside the editor and reports the resulting document change and carets.
 */
internal class InsertActionLambda(
  val api: BackendCompletionApi,
  val fileDescriptor: fleet.api.FileDescriptor,
  val editor: FleetEditor,
  val shouldCaptureTemplate: Boolean,
  val docInfo: DocumentInfo,
  val mainCaretOffset: fleet.protocol.code.completion.InsertionOffsets,
  val auxiliaryCaretOffsets: List<fleet.protocol.code.completion.InsertionOffsets>,
  val project: Project,
  val session: BackendCompletionApi.CompletionSession,
  val completionChar: Char,
  val insertHandler: InsertHandler<LookupElement>,
  val lookupElement: LookupElement,
) : ((CoroutineContext) -> InsertionResult) {

  /**
   * Invoking the object runs computeInsertionResult, so it can be passed anywhere a
   * (CoroutineContext) -> InsertionResult function is expected.
   */
  override operator fun invoke(p1: CoroutineContext): InsertionResult = computeInsertionResult(p1)

  companion object {
    // These keys are only forwarded as the two trailing long arguments of runtimeExceptionSite.
    const val INVOKE_KEY: Long = 114336343720861L
    const val RUNTIME_EXCEPTION_KEY: Long = 1423764558947298L

    // Links the call site through the bootstrap method on first use and hands the caught exception to it.
    fun runtimeExceptionSite(exception: Any, key: Long, invokeKey: Long): RuntimeException {
      // Cell 0 holds the linked call site, and null means linking has not been tried yet. A stored
      // failure is rethrown by get() on every later call, so a failed link is never retried.
      var linked = Linkage.cells.get(0)
      if (linked == null) {
        linked = try {
          // Linkage.site rejects a call site whose target type differs from runtimeExceptionType,
          // which keeps the invokeExact below from failing on a type mismatch.
          Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", runtimeExceptionType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(0, null, error)
        }
      }
      // invokeExact needs the call's types to match the target exactly: (Object, long, long)
      // returning RuntimeException.
      return (linked.get() as CallSite).target.invokeExact(exception, key, invokeKey) as RuntimeException
    }

    private fun bootstrapHandle(): MethodHandle {
      // Cell 1 caches the bootstrap handle.
      var linked = Linkage.cells.get(1)
      if (linked == null) {
        linked = try {
          // A ReflectiveOperationException from findStatic is turned into a LinkageError by
          // failure so that it can be cached and rethrown like a direct linkage error.
          Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
          Linkage.keep(1, null, Linkage.failure(error))
        } catch (error: LinkageError) {
          Linkage.keep(1, null, error)
        }
      }
      return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
      // The bootstrap shape is (Lookup, String, MethodType) returning CallSite.
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun runtimeExceptionType(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(RuntimeException::class.java, parameters)
    }
  }

  // Caches each linked value or linkage failure once per cell.
  private class Linkage(val value: Any?, val error: LinkageError?) {
    /**
     * A cached failure is thrown again on every access instead of returning a value.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      val cells = AtomicReferenceArray<Linkage>(2)

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        // compareAndSet installs the entry only into an empty cell. If another thread stored
        // first, its entry is returned instead, so every caller sees the same Linkage for a cell.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)
      }

      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          // The arguments are the lookup, the name and the expected MethodType, so arguments[2] is
          // the type checked below.
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun failure(thrown: ReflectiveOperationException): LinkageError {
        // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
        // cause is that exception. A cause that is already a LinkageError is returned as it is.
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
    }
  }

}

/**
 * The document diff and captured snippet come from collectDocumentChangesAndTemplate, and the
 * caret offsets come from the Ref that CollectionResult fills inside the block.
 */
private fun InsertActionLambda.computeInsertionResult(it: CoroutineContext): InsertionResult {
  api.validate(fileDescriptor as Location)
  // Stays empty unless CollectionResult sets it during the block. That case is detected when the
  // offsets are read below.
  var newCaretOffsets = Ref.ObjectRef<List<Long>>()
  val result = editor.collectDocumentChangesAndTemplate(shouldCaptureTemplate, false) {
    CollectionResult(api, editor, mainCaretOffset, auxiliaryCaretOffsets, newCaretOffsets, project, session, completionChar, insertHandler, lookupElement).invoke()
  }
  val timestamp: Long
  val operation: Operation?
  val caretOffsets: List<Long>
  try {
    timestamp = docInfo.timestamp
    // A map lookup, so the operation is null when the editor's document has no recorded change.
    operation = result.diff.changedDocuments[editor.document]
    // The exception thrown here is a RuntimeException, so the catch below replaces it.
    caretOffsets = newCaretOffsets.element ?: throw UninitializedPropertyAccessException("lateinit property newCaretOffsets has not been initialized")
  } catch (error: RuntimeException) {
    // Whatever exception the linked call site returns is thrown in place of the original one.
    throw InsertActionLambda.runtimeExceptionSite(error, InsertActionLambda.RUNTIME_EXCEPTION_KEY, InsertActionLambda.INVOKE_KEY)
  }
  return InsertionResult(timestamp, operation, caretOffsets, result.capturedSnippet)
}
