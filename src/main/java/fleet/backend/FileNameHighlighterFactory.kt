/*
 * Creates an editor highlighter for a file name only when a condition, resolved at run time
 * through a dynamically linked call site, allows it. invoke asks that condition with two numbers.
 * It returns null when the condition is false or the name is null, and otherwise hands the name to
 * the platform highlighter factory. The companion resolves the bootstrap handle and both call
 * sites lazily. It keeps each result, or the linkage error it hit, in Linkage's three shared slots
 * for reuse.
 */
package fleet.backend

import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.project.Project
import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

class FileNameHighlighterFactory(private val fileName: String?, private val project: Project) : () -> EditorHighlighter? {
  override fun invoke(): EditorHighlighter? {
    val key = 49717325691942L
    // This is evaluated outside the try, so an exception from the condition propagates unchanged
    // instead of going through the failure call site.
    val enabled = linkedCondition(9077370165502980267L, key)
    val name = try {
      if (!enabled) {
        return null
      }
      fileName ?: return null
    } catch (e: RuntimeException) {
      // A RuntimeException from the block is given, with both numbers, to the second call site,
      // and the exception that call site returns is thrown instead.
      throw linkedFailure(e, 9133242369843375080L, key)
    }
    return EditorHighlighterFactory.getInstance().createEditorHighlighter(project, name)
  }

  private companion object {
    private fun passThrough(e: RuntimeException): RuntimeException = e

    /**
     * Fills slot 0 on first use with a call site typed (long, long) -> boolean. A cached linkage
     * error is rethrown on each call, and anything the target throws escapes unchanged through
     * pass.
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
     * Slot 1 must be filled before either call site, since both are bootstrapped through this
     * handle. Lookup failures become the matching linkage error and are cached.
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
     * Mirrors linkedCondition but uses slot 2 and a target typed (Object, long, long) ->
     * RuntimeException, whose first argument is the caught exception.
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
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * Slot 0 holds the condition site, 1 the bootstrap handle and 2 the failure site; null means
       * the slot is not yet resolved.
       */
      val cells = AtomicReferenceArray<Linkage?>(3)

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        // If two threads race, only the first stored result survives and both get it back, so
        // every caller sees one outcome.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)!!
      }

      /**
       * Accepts the bootstrap result only if it is a CallSite whose target type equals the
       * requested type in arguments[2]. Errors pass through, and any other throwable becomes a
       * BootstrapMethodError.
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
       * An existing LinkageError cause is returned as is. Otherwise the exception kind picks
       * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
       * IncompatibleClassChangeError, with the cause, or the exception itself, attached.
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
       * Rethrows its argument unchanged; the RuntimeException return type only lets callers write
       * throw pass(...).
       */
      fun pass(thrown: Throwable): RuntimeException = throw thrown
    }
  }
}
