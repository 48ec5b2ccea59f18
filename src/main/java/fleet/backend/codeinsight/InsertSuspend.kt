/*
 * Runs a completion insertion as a smart action of the project and returns its InsertionResult. It
 * returns null instead when a linked lookup yields no serializer array. runInsertAction forwards
 * to performInsertAction, which calls serializersSite first and only builds an InsertActionLambda
 * for project.smartAction when that array is non-null. An IllegalStateException from the smart
 * action is replaced by the exception that stateExceptionSite returns. Both call sites are linked
 * through one bootstrap handle taken from StringDecoder. InsertLinkage keeps each linked value or
 * failure in a three-slot atomic array, and later calls reuse what was stored.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.project.Project
import fleet.api.FileDescriptor
import fleet.api.StringDecoder
import fleet.backend.FleetEditor
import fleet.backend.util.smartAction
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Runs the completion insertion as a smart action of the project.
 */
internal suspend fun BackendCompletionApi.runInsertAction(project: Project, fileDescriptor: FileDescriptor, editor: FleetEditor, shouldCaptureTemplate: Boolean, docInfo: DocumentInfo, mainCaretOffset: InsertionOffsets, auxiliaryCaretOffsets: List<InsertionOffsets>, session: BackendCompletionApi.CompletionSession, completionChar: Char, insertHandler: InsertHandler<LookupElement>, lookupElement: LookupElement): InsertionResult? = performInsertAction(project, fileDescriptor, editor, shouldCaptureTemplate, docInfo, mainCaretOffset, auxiliaryCaretOffsets, session, completionChar, insertHandler, lookupElement)

/**
 * These keys are only forwarded to the linked call sites. INVOKE_KEY goes to both of them.
 */
private const val STATE_EXCEPTION_KEY: Long = -1521711609770644064L
private const val SERIALIZERS_KEY: Long = -1612209457675180680L
private const val INVOKE_KEY: Long = 20269863069760L

private suspend fun BackendCompletionApi.performInsertAction(project: Project, fileDescriptor: FileDescriptor, editor: FleetEditor, shouldCaptureTemplate: Boolean, docInfo: DocumentInfo, mainCaretOffset: InsertionOffsets, auxiliaryCaretOffsets: List<InsertionOffsets>, session: BackendCompletionApi.CompletionSession, completionChar: Char, insertHandler: InsertHandler<LookupElement>, lookupElement: LookupElement): InsertionResult? {
  // The array's contents are never read here. Only whether it is null decides whether the
  // insertion runs.
  val stringDecoder: Array<DataSerializer<*, *>>? = serializersSite(SERIALIZERS_KEY, INVOKE_KEY)
  // A null array skips the insertion and returns null to the caller.
  return if (stringDecoder == null) {
    null
  } else {
    try {
      project.smartAction(
        InsertActionLambda(this, fileDescriptor, editor, shouldCaptureTemplate, docInfo, mainCaretOffset, auxiliaryCaretOffsets, project, session, completionChar, insertHandler, lookupElement)
      )
    } catch (error: IllegalStateException) {
      // The exception produced by the linked call site is thrown in place of the
      // IllegalStateException.
      throw stateExceptionSite(error, STATE_EXCEPTION_KEY, INVOKE_KEY)
    }
  }
}

// Links the call site through the bootstrap method on first use and returns what it yields.
private fun serializersSite(key: Long, invokeKey: Long): Array<DataSerializer<*, *>>? {
  // Cell 0 holds the serializer call site, cell 2 holds the exception call site, and cell 1 holds
  // the bootstrap handle shared by both.
  var linked = InsertLinkage.cells.get(0)
  if (linked == null) {
    linked = try {
      InsertLinkage.keep(0, InsertLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", serializersType()), null)
    } catch (error: LinkageError) {
      InsertLinkage.keep(0, null, error)
    }
  }
  // The cast keeps the result nullable, which is what lets performInsertAction branch on null.
  return (linked.get() as CallSite).target.invokeExact(key, invokeKey) as Array<DataSerializer<*, *>>?
}

// Links the call site through the bootstrap method on first use and hands the caught exception to it.
private fun stateExceptionSite(exception: Any, key: Long, invokeKey: Long): IllegalStateException {
  // This site is linked only when an IllegalStateException is actually caught.
  var linked = InsertLinkage.cells.get(2)
  if (linked == null) {
    linked = try {
      InsertLinkage.keep(2, InsertLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", stateExceptionType()), null)
    } catch (error: LinkageError) {
      InsertLinkage.keep(2, null, error)
    }
  }
  return (linked.get() as CallSite).target.invokeExact(exception, key, invokeKey) as IllegalStateException
}

private fun bootstrapHandle(): MethodHandle {
  // Whichever call site links first also loads the shared handle into cell 1.
  var linked = InsertLinkage.cells.get(1)
  if (linked == null) {
    linked = try {
      // Converting the reflective exception to a LinkageError lets it be cached and rethrown by
      // get().
      InsertLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
      InsertLinkage.keep(1, null, InsertLinkage.failure(error))
    } catch (error: LinkageError) {
      InsertLinkage.keep(1, null, error)
    }
  }
  return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType {
  val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
  return MethodType.methodType(CallSite::class.java, parameters)
}

private fun serializersType(): MethodType {
  val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
  // The return type is the runtime class of a DataSerializer array, taken from an empty array
  // instance.
  return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, parameters)
}

private fun stateExceptionType(): MethodType {
  // The shape (Object, long, long) returning IllegalStateException must match the call in
  // stateExceptionSite exactly.
  val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
  return MethodType.methodType(IllegalStateException::class.java, parameters)
}

// Caches each linked value or linkage failure once per cell.
private class InsertLinkage(val value: Any?, val error: LinkageError?) {
  /**
   * A stored failure is rethrown on every access, so that cell is never linked again.
   */
  fun get(): Any? {
    if (error != null) {
      throw error
    }
    return value
  }

  companion object {
    val cells = AtomicReferenceArray<InsertLinkage>(3)

    fun keep(cell: Int, value: Any?, error: LinkageError?): InsertLinkage {
      // Only the first entry stored in a cell is kept, and later racing callers receive that same
      // entry.
      cells.compareAndSet(cell, null, InsertLinkage(value, error))
      return cells.get(cell)
    }

    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
      try {
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is CallSite) {
          throw ClassCastException()
        }
        // The target type must equal the requested MethodType, otherwise a
        // WrongMethodTypeException is raised.
        if (made.target.type() != arguments[2]) {
          throw WrongMethodTypeException()
        }
        return made
      } catch (error: Error) {
        // Errors propagate unchanged, while other throwables are wrapped as a
        // BootstrapMethodError.
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    fun failure(thrown: ReflectiveOperationException): LinkageError {
      // A LinkageError cause is reused directly. Otherwise the exception is mapped to the matching
      // linkage error, with IncompatibleClassChangeError as the default.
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
