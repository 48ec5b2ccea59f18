/*
 * Produces an editor highlighter for a file type, gated by a boolean obtained from a call site
 * linked at run time. invoke queries that gate with two numbers and yields null if it says no or
 * if no type was given. Otherwise the platform highlighter factory builds one for the project. The
 * private companion links the bootstrap handle and both call sites on first need. It keeps each
 * result, or the linkage error it hit, in Linkage's shared three-slot array.
 */
package fleet.backend

import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class FileTypeHighlighterFactory(
  private val fileType: FileType?,
  private val project: Project
) : () -> EditorHighlighter? {
  override fun invoke(): EditorHighlighter? {
    val key = 81629864953673L
    // This is called before the try block, so its own exceptions are not routed to the failure
    // call site.
    val enabled = linkedCondition(-8748757843888616508L, key)
    val type = try {
      if (!enabled) {
        return null
      }
      fileType ?: return null
    } catch (e: RuntimeException) {
      // Any RuntimeException here is replaced by the exception the second call site returns when
      // given that exception and both numbers.
      throw linkedFailure(e, -8803553907317000280L, key)
    }
    return EditorHighlighterFactory.getInstance().createEditorHighlighter(project, type)
  }

  private companion object {
    private fun passThrough(e: RuntimeException): RuntimeException = e

    /**
     * Slot 0 is bootstrapped once into a (long, long) -> boolean site. A stored linkage error is
     * rethrown on every call, and target exceptions are rethrown as they are.
     */
    private fun linkedCondition(first: Long, second: Long): Boolean {
      val linked = Linkage.cells.get(0) ?: try {
        Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", conditionType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(0, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeWithArguments(first, second) as Boolean
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    /**
     * Both call sites are bootstrapped through this handle, so slot 1 is resolved first. A failed
     * lookup is translated by failure and cached in the slot.
     */
    private fun bootstrapHandle(): MethodHandle {
      val linked = Linkage.cells.get(1) ?: try {
        Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        Linkage.keep(1, null, Linkage.failure(error))
      } catch (error: LinkageError) {
        Linkage.keep(1, null, error)
      }
      return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun conditionType(): MethodType {
      val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
      return MethodType.methodType(Boolean::class.java, parameters)
    }

    /**
     * Follows the same pattern as linkedCondition on slot 2, with a (Object, long, long) ->
     * RuntimeException target that receives the caught exception first.
     */
    private fun linkedFailure(thrown: Any?, first: Long, second: Long): RuntimeException {
      val linked = Linkage.cells.get(2) ?: try {
        Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", failureType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(2, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeWithArguments(thrown, first, second) as RuntimeException
      } catch (error: Throwable) {
        throw Linkage.pass(error)
      }
    }

    private fun failureType(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
      return MethodType.methodType(RuntimeException::class.java, parameters)
    }
  }

  // Caches the outcome of resolving each dynamic call site, failures included, so it is resolved only once.
  private class Linkage(val value: Any?, val error: LinkageError?) {
    /**
     * Rethrowing the stored error makes a failed resolution fail the same way on each later use.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * Index 0 is the condition site, 1 the bootstrap handle and 2 the failure site; an empty
       * slot is unresolved.
       */
      val cells = AtomicReferenceArray<Linkage?>(3)

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        // compareAndSet keeps only the first result stored, and the slot is reread so a thread
        // that lost a race returns the winner's entry.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)!!
      }

      /**
       * The result must be a CallSite whose target type matches arguments[2], the requested type.
       * Errors are rethrown, and other throwables are wrapped in BootstrapMethodError.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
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

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          return MethodHandles.identity(arguments[2] as Class<*>).invokeWithArguments(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * A LinkageError cause is reused directly. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and other
       * cases map to IncompatibleClassChangeError, caused by the original cause or by the
       * exception itself.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        if (thrown.cause is LinkageError) {
          return thrown.cause as LinkageError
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
        error.initCause(if (thrown.cause == null) thrown else thrown.cause)
        return error
      }

      /**
       * Throws its argument as is; the return type exists so call sites can be written as throw
       * pass(...).
       */
      fun pass(thrown: Throwable): RuntimeException = throw thrown
    }
  }
}
