/*
 * For one language and PSI element, finds the language's TypeHierarchyProvider, the element's
 * enclosing definition and that definition's super symbols. It returns null when serializers is
 * null or there is no provider or no definition, which findSymbolsAroundOffset treats as a reason
 * to move outward. The file has its own four-cell call-site cache: cell 0 holds the serializers
 * site, cell 1 the bootstrap handle, and cells 2 and 3 the exception-mapping sites.
 */
package fleet.backend.codeinsight

import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import fleet.api.StringDecoder
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

object SuperSymbolsProvider : Function2<Language, PsiElement, Sequence<SymbolDefinition>?> {
    override fun invoke(lang: Language, element: PsiElement): Sequence<SymbolDefinition>? {
        val key = 103385776845738L
        val serializers = serializers(-987972347912585582L, key)
        val provider = try {
            // A null serializers array returns null before any provider is looked up.
            if (serializers == null) return null
            TypeHierarchyProvider.EP.forLanguage(lang) ?: return null
        } catch (thrown: RuntimeException) {
            // A RuntimeException from the provider lookup is mapped through the site in cell 2 and
            // then thrown.
            throw linkedException(2, thrown, -1072003952411885965L, key)
        }
        // This runs outside any try block, so its exceptions are not mapped.
        val definition = provider.findEnclosingDefinition(element)
        return try {
            // A null definition yields null, so the caller moves on to outer elements of other
            // languages.
            if (definition != null) provider.getSuperSymbols(definition) else null
        } catch (thrown: RuntimeException) {
            // A RuntimeException from getSuperSymbols is mapped through the site in cell 3.
            throw linkedException(3, thrown, -1072003952411885965L, key)
        }
    }
}

// Holds a linked call site or bootstrap handle, or the error raised while linking it.
private class SuperSymbolsCallSiteCache<T> private constructor(val value: T?, val error: LinkageError?) {
    /**
     * Rethrows the cached linkage error on every call.
     */
    fun get(): T { if (error != null) throw error; @Suppress("UNCHECKED_CAST") return value as T }
    companion object {
        /**
         * There are four cells, so linkedException here may only use cells 2 and 3.
         */
        val cells = AtomicReferenceArray<SuperSymbolsCallSiteCache<*>?>(4)
        /**
         * Prefers a LinkageError cause; otherwise maps the reflective exception to the matching
         * error subtype with the cause attached.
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
         * Only the first result stored in a cell is kept; racing callers read back that winner.
         */
        fun <T> keep(cell: Int, value: T?, error: LinkageError?): SuperSymbolsCallSiteCache<T> = @Suppress("UNCHECKED_CAST") (
            cells.compareAndSet(cell, null, SuperSymbolsCallSiteCache(value, error)).let { cells[cell] as SuperSymbolsCallSiteCache<T> }
        )
        /**
         * Requires a CallSite whose target type equals arguments[2]. Non-Error failures are
         * wrapped in BootstrapMethodError.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): CallSite = try {
            val made = bootstrap.invokeWithArguments(*arguments) as? CallSite ?: throw ClassCastException()
            if (made.target.type() == arguments[2]) made else throw WrongMethodTypeException()
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }
        /**
         * The bootstrap must take a Lookup as its first of at least two parameters. Its result is
         * cast to the class in arguments[2].
         */
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
            MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }
        /**
         * This rethrows its argument; the return type only lets callers write it after throw.
         */
        fun pass(thrown: Throwable): RuntimeException = throw thrown
    }
}

private fun idFn(x: RuntimeException): RuntimeException = x

/**
 * Caches the lookup of StringDecoder.a in cell 1. A lookup failure is cached as a LinkageError and
 * rethrown on each later call.
 */
private fun bootstrapHandle(): MethodHandle {
    val linked: SuperSymbolsCallSiteCache<*> = SuperSymbolsCallSiteCache.cells.get(1) ?: try {
        SuperSymbolsCallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)), null)
    } catch (thrown: ReflectiveOperationException) {
        SuperSymbolsCallSiteCache.keep<MethodHandle>(1, null, SuperSymbolsCallSiteCache.failure(thrown))
    } catch (error: LinkageError) {
        SuperSymbolsCallSiteCache.keep<MethodHandle>(1, null, error)
    }
    return linked.get() as MethodHandle
}

/**
 * Links the (long, long) to array site in cell 0 and invokes it. Target throwables propagate
 * unchanged.
 */
private fun serializers(first: Long, second: Long): Array<DataSerializer<*, *>>? {
    val linked: SuperSymbolsCallSiteCache<*> = SuperSymbolsCallSiteCache.cells.get(0) ?: try {
        SuperSymbolsCallSiteCache.keep(0, SuperSymbolsCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, java.lang.Long.TYPE, java.lang.Long.TYPE)), null)
    } catch (error: LinkageError) {
        SuperSymbolsCallSiteCache.keep<CallSite>(0, null, error)
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Array<DataSerializer<*, *>>?
    } catch (thrown: Throwable) {
        throw SuperSymbolsCallSiteCache.pass(thrown)
    }
}

// Maps a caught exception through the call site linked in the given cell before it is rethrown.
private fun linkedException(cell: Int, caught: Any, first: Long, second: Long): RuntimeException {
    // The caller picks the cell, which must be 2 or 3 because cells 0 and 1 hold other entries and
    // index 4 is outside the array.
    val linked: SuperSymbolsCallSiteCache<*> = SuperSymbolsCallSiteCache.cells.get(cell) ?: try {
        SuperSymbolsCallSiteCache.keep(cell, SuperSymbolsCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(RuntimeException::class.java, Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)), null)
    } catch (error: LinkageError) {
        SuperSymbolsCallSiteCache.keep<CallSite>(cell, null, error)
    }
    try {
        // The target takes the caught value and two longs and returns the RuntimeException that
        // the caller throws.
        return (linked.get() as CallSite).target.invokeExact(caught, first, second) as RuntimeException
    } catch (thrown: Throwable) {
        throw SuperSymbolsCallSiteCache.pass(thrown)
    }
}
