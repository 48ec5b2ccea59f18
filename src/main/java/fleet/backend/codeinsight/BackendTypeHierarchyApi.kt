/*
 * Answers type-hierarchy requests for workspace documents. Each request finds the document's
 * project and returns an empty result when there is none; otherwise it hands a lookup object to
 * smartReadActionNoWaiting. findSymbolsAroundOffset walks PSI elements outward from an offset and
 * returns the first non-null sequence that a per-language provider yields. The private helpers
 * link call sites through a bootstrap method handle and cache each result, or its linkage error,
 * in a six-cell array: cell 1 holds the handle, cell 0 the serializers site, and cells 2 to 5 the
 * exception-mapping sites.
 */
package fleet.backend.codeinsight

import com.intellij.lang.Language
import com.intellij.openapi.application.readAction
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.elementsAroundOffsetUp
import fleet.api.SourcePosition
import fleet.api.StringDecoder
import fleet.backend.FleetEditor
import fleet.backend.smartReadActionNoWaiting
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.navigation.FindSymbolDefinitionResult
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.TypeHierarchyApi
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class BackendTypeHierarchyApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), TypeHierarchyApi {
  /**
   * The PSI file is found in its own read action before the smart read action starts. A missing
   * PSI file raises an error rather than returning an empty flow.
   */
  override suspend fun getSuperSymbols(elementPosition: SourcePosition): Flow<SymbolDefinition> {
    val (file, project) = ws.findDocument(elementPosition.documentIdOrFail())
    // A document with no project yields an empty flow and never reaches the read action.
    if (project == null) return emptyFlow()
    val psiFile = readAction { file.psiFile(project) } ?: error("couldn't find psifile for $file")

    return smartReadActionNoWaiting(project, SuperSymbolsFlow(this, elementPosition, psiFile))
  }

  /**
   * Unlike getSuperSymbols, this builds an editor and not a PSI file, and that happens outside any
   * read action.
   */
  override suspend fun getSubSymbols(elementPosition: SourcePosition): FindSymbolDefinitionResult {
    val (file, project) = ws.findDocument(elementPosition.documentIdOrFail())
    // With no project, the result is an empty list together with an empty flow.
    if (project == null) return FindSymbolDefinitionResult(emptyList(), emptyFlow())
    val editor = FleetEditor.create(project, file)

    return smartReadActionNoWaiting(project, SubSymbolsLookup(this, elementPosition, editor))
  }
}

/**
 * Elements come innermost first. For example, an identifier inside a Kotlin function inside a
 * Kotlin class asks the provider only about the identifier; if that returns null, the function and
 * the class are skipped too.
 */
internal fun findSymbolsAroundOffset(file: PsiFile, offset: Int, languageProvider: Function2<Language, PsiElement, Sequence<SymbolDefinition>?>): Sequence<SymbolDefinition> {
  // serializers is fetched once per call. A null result ends the walk before any provider call, so
  // the method returns the empty sequence. key is the second argument passed to every
  // linkedException call here.
  val key = 82340280194186L; val visitedLanguages = HashSet<Language>(); val serializers = serializers(-3068622026686801486L, key)
  val iterator = file.elementsAroundOffsetUp(offset)
  while (iterator.hasNext()) {
    // Only the first component of each iterated item, the element, is used.
    val (element) = iterator.next()
    val language = element.language
    try {
      try {
        if (serializers == null) break
      } catch (thrown: RuntimeException) {
        // A RuntimeException caught here is passed to the call site in cell 2, and whatever that
        // returns is thrown. The nested catches use cells 2 to 5, so each catch point has its own
        // linked site.
        throw linkedException(2, thrown, -3008650044119082415L, key)
      }
      // Each language is asked only once, for the innermost element that has it.
      if (serializers == null || !visitedLanguages.add(language)) {
        if (serializers == null) break
        continue
      }
    } catch (thrown: RuntimeException) {
      throw linkedException(5, thrown, -3008650044119082415L, key)
    }
    // The provider runs outside every try block, so its exceptions propagate without being mapped.
    val sequence = languageProvider(language, element)
    try {
      try {
        // The first non-null sequence wins, and no outer element or other language is tried after
        // it.
        if (serializers != null && sequence != null) return sequence
      } catch (thrown: RuntimeException) {
        throw linkedException(3, thrown, -3008650044119082415L, key)
      }
    } catch (thrown: RuntimeException) {
      throw linkedException(4, thrown, -3008650044119082415L, key)
    }
    if (serializers == null) break
  }
  // Reached when no language produced a sequence or serializers was null.
  return emptySequence()
}

// Holds a linked call site or bootstrap handle, or the error raised while linking it.
private class HierarchyCallSiteCache<T> private constructor(val value: T?, val error: LinkageError?) {
    /**
     * A stored linkage error is rethrown on every call, so a link that failed fails each later use
     * in the same way.
     */
    fun get(): T { if (error != null) throw error; @Suppress("UNCHECKED_CAST") return value as T }
    companion object {
        val cells = AtomicReferenceArray<HierarchyCallSiteCache<*>?>(6)
        /**
         * A LinkageError cause is returned as is. Otherwise the reflective exception becomes the
         * matching error, for example NoSuchMethodException becomes NoSuchMethodError, with the
         * original exception or its cause attached.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError = when {
            thrown.cause is LinkageError -> thrown.cause as LinkageError
            else -> (when (thrown) {
                is IllegalAccessException -> IllegalAccessError(thrown.message)
                is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                else -> IncompatibleClassChangeError(thrown.message)
            }).also { it.initCause(thrown.cause ?: thrown) }
        }
        /**
         * compareAndSet installs a value only into an empty cell, and the cell is then read back.
         * Racing callers therefore all get the first stored result, and their own results are
         * dropped.
         */
        fun <T> keep(cell: Int, value: T?, error: LinkageError?): HierarchyCallSiteCache<T> = @Suppress("UNCHECKED_CAST") (
            cells.compareAndSet(cell, null, HierarchyCallSiteCache(value, error)).let { cells[cell] as HierarchyCallSiteCache<T> }
        )
        /**
         * The bootstrap must return a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): CallSite = try {
            val made = bootstrap.invokeWithArguments(*arguments) as? CallSite ?: throw ClassCastException()
            if (made.target.type() == arguments[2]) made else throw WrongMethodTypeException()
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            // The bootstrap must take at least two parameters, the first a Lookup. The identity
            // handle on the class in arguments[2] casts the bootstrap's result to that class.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
            MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }
        /**
         * This rethrows its argument. The declared return type lets callers write throw pass(...),
         * but the outer throw is never reached.
         */
        fun pass(thrown: Throwable): RuntimeException = throw thrown
    }
}

private fun idFn(x: RuntimeException): RuntimeException = x

/**
 * Finds the static method a on StringDecoder with type (Lookup, String, MethodType) returning
 * CallSite, and caches it in cell 1. A failed lookup is cached as a LinkageError, so later calls
 * throw the same error without looking the method up again.
 */
private fun bootstrapHandle(): MethodHandle {
    val linked: HierarchyCallSiteCache<*> = HierarchyCallSiteCache.cells.get(1) ?: try {
        HierarchyCallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)), null)
    } catch (thrown: ReflectiveOperationException) {
        HierarchyCallSiteCache.keep<MethodHandle>(1, null, HierarchyCallSiteCache.failure(thrown))
    } catch (error: LinkageError) {
        HierarchyCallSiteCache.keep<MethodHandle>(1, null, error)
    }
    return linked.get() as MethodHandle
}

/**
 * Links the (long, long) to array site in cell 0 and invokes it with the two longs. Throwables
 * from the target propagate unchanged through pass.
 */
private fun serializers(first: Long, second: Long): Array<DataSerializer<*, *>>? {
    val linked: HierarchyCallSiteCache<*> = HierarchyCallSiteCache.cells.get(0) ?: try {
        HierarchyCallSiteCache.keep(0, HierarchyCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, java.lang.Long.TYPE, java.lang.Long.TYPE)), null)
    } catch (error: LinkageError) {
        HierarchyCallSiteCache.keep<CallSite>(0, null, error)
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Array<DataSerializer<*, *>>?
    } catch (thrown: Throwable) {
        throw HierarchyCallSiteCache.pass(thrown)
    }
}

// Maps a caught exception through the call site linked in the given cell before it is rethrown.
private fun linkedException(cell: Int, caught: Any, first: Long, second: Long): RuntimeException {
    // Callers pass cells 2 to 5. Cells 0 and 1 hold other kinds of entries, and any index of 6 or
    // more is outside the array.
    val linked: HierarchyCallSiteCache<*> = HierarchyCallSiteCache.cells.get(cell) ?: try {
        HierarchyCallSiteCache.keep(cell, HierarchyCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(RuntimeException::class.java, Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)), null)
    } catch (error: LinkageError) {
        HierarchyCallSiteCache.keep<CallSite>(cell, null, error)
    }
    try {
        // The target has type (Object, long, long) returning RuntimeException. The caller throws
        // the result.
        return (linked.get() as CallSite).target.invokeExact(caught, first, second) as RuntimeException
    } catch (thrown: Throwable) {
        throw HierarchyCallSiteCache.pass(thrown)
    }
}
