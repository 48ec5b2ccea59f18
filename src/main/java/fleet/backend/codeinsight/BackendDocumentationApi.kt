/*
 * Serves documentation text for a position in a workspace document. getDocumentation resolves the
 * document and project, commits pending PSI changes under a write action, then, inside a smart
 * read action, finds the PSI element at the offset and tries three sources in order: the
 * documentation manager's target, each goto-declaration target, then the element itself. The first
 * non-empty text wins. The private helpers lazily link method-handle call sites into one shared
 * 29-slot array through a bootstrap handle looked up once on StringDecoder, then invoke them with
 * pairs of long arguments.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction
import com.intellij.psi.PsiDocumentManager
import fleet.api.SourcePosition
import fleet.api.StringDecoder
import fleet.backend.FleetEditor
import fleet.backend.smartReadActionNoWaiting
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.backend.writeAction
import fleet.protocol.code.documentation.DocumentationApi
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

class BackendDocumentationApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), DocumentationApi {
  override suspend fun getDocumentation(location: SourcePosition): String? {
    val key = 107360013698162L
    // The result is discarded, but any throwable from this call site escapes before the document
    // is looked up.
    bootstrapQueryRaw(0, -4210236999355283126L, key)
    val (textDocumentInfo, project) = ws.findDocument(documentIdOrFail(location))
    // A document without a project yields an empty string, not null.
    if (project == null) {
      return ""
    }
    val editor = FleetEditor.create(project, textDocumentInfo)
    try {
      // Committing first makes the PSI tree match the current document text before the read action
      // queries it.
      writeAction { PsiDocumentManager.getInstance(project).commitAllDocuments() }
      return smartReadActionNoWaiting(project) lookup@{
        val lookupKey = 49612695190265L
        val siteKey = -5164658573194697188L
        val serializers = bootstrapQueryRaw(28, -4964805746562648127L, lookupKey)
        validate(location)
        // A null result from the serializer site ends the lookup with an empty string.
        if (serializers == null) {
          return@lookup ""
        }
        val psiFile = try {
          PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@lookup ""
        } catch (e: RuntimeException) {
          // The caught exception goes through slot 15, that result goes through slot 16, and
          // whatever slot 16 returns is thrown. The same two-step pattern guards each later lookup
          // call.
          throw runtimeSite(16, runtimeSite(15, e, siteKey, lookupKey), siteKey, lookupKey)
        }
        val offset = location.offset.toInt()
        val element = try {
          psiFile.findElementAt(offset) ?: return@lookup ""
        } catch (e: RuntimeException) {
          throw runtimeSite(18, runtimeSite(17, e, siteKey, lookupKey), siteKey, lookupKey)
        }
        val manager = DocumentationManager.getInstance(project)
        // A null target skips straight to the declaration candidates below.
        val target = manager.findTargetElement(editor, offset, psiFile, element)
        if (target != null) {
          val doc = try {
            // A null result becomes "", so an empty result counts as a miss and the search goes
            // on.
            manager.generateDocumentation(target, element, false) ?: ""
          } catch (e: RuntimeException) {
            throw runtimeSite(20, runtimeSite(19, e, siteKey, lookupKey), siteKey, lookupKey)
          }
          if (doc.isNotEmpty()) {
            return@lookup doc
          }
        }
        // Each declaration is tried in the order returned, and the first non-empty text is
        // returned.
        for (declaration in GotoDeclarationAction.findAllTargetElements(project, editor, offset)) {
          val doc = try {
            manager.generateDocumentation(declaration, element, false) ?: ""
          } catch (e: RuntimeException) {
            throw runtimeSite(24, runtimeSite(23, e, siteKey, lookupKey), siteKey, lookupKey)
          }
          if (doc.isNotEmpty()) {
            return@lookup doc
          }
        }
        // This is the last resort: documentation of the element under the caret, which may still
        // be "".
        manager.generateDocumentation(element, element, false) ?: ""
      }
    } catch (e: IllegalStateException) {
      // This catches an IllegalStateException from anywhere in the body, including the read
      // action, and rethrows what the two sites in slots 13 and 14 return.
      throw stateSite(14, stateSite(13, e, -4118411069216330740L, key), -4118411069216330740L, key)
    }
  }

  /**
   * The handle is cached in slot 1. If the lookup fails, the mapped LinkageError is stored
   * instead, so every later get() rethrows it.
   */
  private fun bootstrapHandle(): MethodHandle {
    run {
      var cell = CallSiteLinker.cells.get(1)
      if (cell == null) {
        cell = try {
          CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
        } catch (err: ReflectiveOperationException) {
          CallSiteLinker.keep(1, null, CallSiteLinker.failure(err))
        } catch (err: LinkageError) {
          CallSiteLinker.keep(1, null, err)
        }
      }
      return cell.get() as MethodHandle
    }
  }

  /**
   * This is the standard bootstrap shape: (Lookup, String, MethodType) returning a CallSite.
   */
  private fun bootstrapType(): MethodType {
    return MethodType.methodType(CallSite::class.java, arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))
  }

  /**
   * This site type takes two longs and returns a DataSerializer array.
   */
  private fun decodeType(): MethodType {
    return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE))
  }

  private fun illegalStateSiteType(): MethodType {
    return MethodType.methodType(IllegalStateException::class.java, arrayOf(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE))
  }

  private fun runtimeSiteType(): MethodType {
    return MethodType.methodType(RuntimeException::class.java, arrayOf(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE))
  }

  /**
   * A filled slot is reused. Otherwise a call site is bootstrapped with the given type, and a
   * LinkageError is stored so the slot fails the same way on every later call.
   */
  private fun linkAt(index: Int, type: () -> MethodType): CallSiteLinker {
    val cell = CallSiteLinker.cells.get(index)
    if (cell != null) {
      return cell
    }
    return try {
      CallSiteLinker.keep(index, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", type()), null)
    } catch (err: LinkageError) {
      CallSiteLinker.keep(index, null, err)
    }
  }

  private fun bootstrapQueryRaw(siteId: Int, p0: Long, p1: Long): Array<DataSerializer<*, *>>? {
    val cell = linkAt(siteId) { decodeType() }
    try {
      // Any throwable from the target, checked or not, is rethrown unchanged through pass.
      return (cell.get() as CallSite).target.invoke(p0, p1) as Array<DataSerializer<*, *>>?
    } catch (err: Throwable) {
      throw CallSiteLinker.pass<RuntimeException>(err)
    }
  }

  /**
   * This links the slot to a site of type (Any, long, long) returning an IllegalStateException,
   * and returns that exception without throwing it.
   */
  private fun stateSite(siteId: Int, thrown: Any, p1: Long, p2: Long): IllegalStateException {
    val cell = linkAt(siteId) { illegalStateSiteType() }
    try {
      return (cell.get() as CallSite).target.invoke(thrown, p1, p2) as IllegalStateException
    } catch (err: Throwable) {
      throw CallSiteLinker.pass<RuntimeException>(err)
    }
  }

  /**
   * This works the same way as stateSite, but the site returns a RuntimeException.
   */
  private fun runtimeSite(siteId: Int, thrown: Any, p1: Long, p2: Long): RuntimeException {
    val cell = linkAt(siteId) { runtimeSiteType() }
    try {
      return (cell.get() as CallSite).target.invoke(thrown, p1, p2) as RuntimeException
    } catch (err: Throwable) {
      throw CallSiteLinker.pass<RuntimeException>(err)
    }
  }

  /**
   * Holds either a linked value or the LinkageError that prevented linking; get() throws the error
   * when one is present.
   */
  private class CallSiteLinker private constructor(private val value: Any?, private val error: LinkageError?) {
    fun get(): Any {
      return error?.let { throw it } ?: value as Any
    }

    companion object {
      // Slots 0 and 28 hold the serializer call sites, slot 1 the bootstrap handle,
      // 2..14 the IllegalStateException sites and 15..27 the RuntimeException sites.
      val cells = AtomicReferenceArray<CallSiteLinker>(29)

      fun keep(slot: Int, value: Any?, error: LinkageError?): CallSiteLinker {
        run {
          // compareAndSet only fills an empty slot, and the slot is read back, so threads racing
          // on one slot all get the first stored cell.
          cells.compareAndSet(slot, null, CallSiteLinker(value, error))
          return cells.get(slot)
        }
      }

      /**
       * The result must be a CallSite whose target type equals args[2], the requested MethodType.
       * Errors pass through, and other throwables are wrapped in BootstrapMethodError.
       */
      fun site(bootstrap: MethodHandle, vararg args: Any?): Any {
        try {
          val site: Any = bootstrap.invokeWithArguments(*args)
          if (site !is CallSite) throw ClassCastException()
          if (site.target.type() != args[2]) throw WrongMethodTypeException()
          return site
        } catch (err: Error) {
          throw err
        } catch (err: Throwable) {
          throw BootstrapMethodError(err)
        }
      }

      fun constant(bootstrap: MethodHandle, vararg args: Any?): Any {
        try {
          // The bootstrap must take at least two parameters and have Lookup first. Its result is
          // then cast through identity on the class in args[2].
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          return MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
        } catch (err: Error) {
          throw err
        } catch (err: Throwable) {
          throw BootstrapMethodError(err)
        }
      }

      /**
       * Maps a reflective exception to the matching LinkageError. For example,
       * NoSuchMethodException becomes NoSuchMethodError, with the cause set to the original
       * exception's cause or, if it has none, the original itself. A cause that is already a
       * LinkageError is returned as is.
       */
      fun failure(err: ReflectiveOperationException): LinkageError {
        val cause = err.cause
        if (cause is LinkageError) return cause
        var out: LinkageError = IncompatibleClassChangeError(err.message)
        if (err is IllegalAccessException) out = IllegalAccessError(err.message)
        if (err is NoSuchMethodException) out = NoSuchMethodError(err.message)
        if (err is NoSuchFieldException) out = NoSuchFieldError(err.message)
        out.initCause(if (err.cause == null) err else err.cause)
        return out
      }

      /**
       * The cast to T is erased, so err is thrown unchanged even when it is checked. The function
       * never returns, so callers can write throw pass(...).
       */
      fun <T : Throwable> pass(err: Throwable): RuntimeException {
        @Suppress("UNCHECKED_CAST")
        throw err as T
      }
    }
  }
}
