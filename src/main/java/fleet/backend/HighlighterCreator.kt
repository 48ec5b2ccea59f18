/*
 * Builds a syntax highlighter for one document and, when a flag allows, subscribes it to that
 * document's changes for the lifetime of a parent disposable. The flag and the exceptions to throw
 * on failure come from call sites that are linked at runtime through a static bootstrap method on
 * SerializerBootstrap. Each linked call site, the bootstrap handle and any linking error are
 * cached in one slot of a shared six-slot array. Once a slot is filled, its call site is reused
 * and its error is rethrown on later calls without linking again.
 */
package fleet.backend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorCoreUtil
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.highlighter.HighlighterClient
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.CheckedDisposable
import fleet.api.StringDecoder as SerializerBootstrap
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Implements a zero-argument function returning EditorHighlighter, so an instance can be passed
 * wherever such a supplier is expected.
 */
internal class HighlighterCreator(
  private val highlighterFactory: () -> EditorHighlighter?,
  private val project: Project,
  private val document: Document,
  private val disposable: CheckedDisposable
) : () -> EditorHighlighter {
  override fun invoke(): EditorHighlighter {
    val seed = 15505959939163L
    // Every linked call below gets the same seed; the flag lookup uses one key and all four
    // failure sites share another.
    val enabled = flag(-1331817270649151274L, seed)
    ApplicationManager.getApplication().assertReadAccessAllowed()
    // When the flag is off the factory is never called, and an empty highlighter is returned
    // without a document listener.
    val wrapperHighlighter = if (!enabled) {
      EditorCoreUtil.createEmptyHighlighter(project, document)
    } else {
      val editorHighlighter = try {
        highlighterFactory()
      }
      catch (e: RuntimeException) {
        // The exception thrown is whatever the failure call site returns for the original one, not
        // the original itself.
        throw factoryFailure(e, -1242605762093119820L, seed)
      }
      // A null factory result falls back to an empty highlighter, which still gets the listener
      // below when the flag is on.
      if (editorHighlighter == null) {
        EditorCoreUtil.createEmptyHighlighter(project, document)
      } else {
        try {
          // The client only exposes this class's project and document; repaint requests are
          // ignored.
          editorHighlighter.setEditor(object : HighlighterClient {
            override fun getProject(): Project = this@HighlighterCreator.project

            override fun repaint(start: Int, end: Int) {
            }

            override fun getDocument(): Document = this@HighlighterCreator.document
          })
          // The immutable snapshot gives the highlighter the document's text as it stands when the
          // highlighter is created.
          editorHighlighter.setText(document.immutableCharSequence)
        } catch (e: RuntimeException) {
          throw setupFailure(e, -1242605762093119820L, seed)
        }
        editorHighlighter
      }
    }

    if (enabled) {
      val disposed = try {
        disposable.isDisposed
      }
      catch (e: RuntimeException) {
        // The translated failure is itself passed through the listener failure site.
        val failure = try {
          throw disposedCheckFailure(e, -1242605762093119820L, seed)
        } catch (inner: RuntimeException) {
          inner
        }
        throw listenerFailure(failure, -1242605762093119820L, seed)
      }
      // A parent that is already disposed gets no listener, but the highlighter is still returned.
      if (!disposed) {
        try {
          // Passing the disposable as parent ties removal of the listener to that disposable's
          // disposal.
          document.addDocumentListener(wrapperHighlighter, disposable)
        } catch (e: RuntimeException) {
          throw listenerFailure(e, -1242605762093119820L, seed)
        }
      }
    }

    return wrapperHighlighter
  }

  private fun passThrough(e: RuntimeException): RuntimeException = e

  // Resolved once through the bootstrap method and cached in its cell.
  private fun flag(key: Long, seed: Long): Boolean {
    // Slot 0 holds the flag call site. If linking failed once, the cached LinkageError is rethrown
    // here on every later call.
    val linked = Linkage.cells.get(0) ?: try {
      Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", flagType()), null)
    } catch (error: LinkageError) {
      Linkage.keep(0, null, error)
    }
    try {
      // invokeExact needs the exact (long, long)boolean shape; site() has already checked that the
      // target's type equals flagType().
      return (linked.get() as CallSite).target.invokeExact(key, seed) as Boolean
    } catch (thrown: Throwable) {
      // pass rethrows the throwable unchanged, checked ones included; its return type only lets it
      // stand in a throw expression.
      throw Linkage.pass(thrown)
    }
  }

  private fun bootstrapHandle(): MethodHandle {
    // Slot 1 caches the handle to the static method named "a" with shape (Lookup, String,
    // MethodType)CallSite. Reflective lookup errors are turned into LinkageErrors so they are
    // cached like the others.
    val linked = Linkage.cells.get(1) ?: try {
      Linkage.keep(1, MethodHandles.lookup().findStatic(SerializerBootstrap::class.java, "a", bootstrapType()), null)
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

  private fun flagType(): MethodType {
    val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(java.lang.Boolean.TYPE, parameters)
  }

  /**
   * Slots 2 to 5 each hold a separate call site of the same (Object, long, long)RuntimeException
   * shape. factoryFailure, setupFailure, disposedCheckFailure and listenerFailure differ only in
   * which slot they use.
   */
  private fun factoryFailure(thrown: Any, key: Long, seed: Long): RuntimeException {
    val linked = Linkage.cells.get(2) ?: try {
      Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", failureType()), null)
    } catch (error: LinkageError) {
      Linkage.keep(2, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(thrown, key, seed) as RuntimeException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  private fun failureType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(RuntimeException::class.java, parameters)
  }

  /**
   * Uses slot 3 for failures while attaching the client or setting text.
   */
  private fun setupFailure(thrown: Any, key: Long, seed: Long): RuntimeException {
    val linked = Linkage.cells.get(3) ?: try {
      Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", failureType()), null)
    } catch (error: LinkageError) {
      Linkage.keep(3, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(thrown, key, seed) as RuntimeException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  /**
   * Uses slot 4 for failures raised by the isDisposed check.
   */
  private fun disposedCheckFailure(thrown: Any, key: Long, seed: Long): RuntimeException {
    val linked = Linkage.cells.get(4) ?: try {
      Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", failureType()), null)
    } catch (error: LinkageError) {
      Linkage.keep(4, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(thrown, key, seed) as RuntimeException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  /**
   * Uses slot 5 for failures when registering the listener, including the already translated
   * disposed-check failure.
   */
  private fun listenerFailure(thrown: Any, key: Long, seed: Long): RuntimeException {
    val linked = Linkage.cells.get(5) ?: try {
      Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", failureType()), null)
    } catch (error: LinkageError) {
      Linkage.keep(5, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(thrown, key, seed) as RuntimeException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  // Holds either a linked value or the error raised while linking it.
  private class Linkage(val value: Any?, val error: LinkageError?) {
    /**
     * A Linkage holding an error never yields its value; a failed link therefore fails the same
     * way on every call.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      val cells = AtomicReferenceArray<Linkage?>(6)

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        // compareAndSet only fills an empty slot. If two threads link at once, both get the first
        // stored Linkage and the other result is dropped.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)!!
      }

      /**
       * The arguments are lookup, name and requested type, so arguments[2] is the MethodType that
       * the returned target must match.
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
            || bootstrap.type().parameterType(0) !== MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * A LinkageError cause is returned as it is. For example, a NoSuchMethodException without a
       * cause becomes a NoSuchMethodError with the same message, whose cause is that exception.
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
        // The original cause is kept when present; otherwise the reflective exception itself
        // becomes the cause.
        error.initCause(thrown.cause ?: thrown)
        return error
      }

      // Rethrows the given throwable unchanged.
      fun pass(thrown: Throwable): RuntimeException = throw thrown
    }
  }
}
