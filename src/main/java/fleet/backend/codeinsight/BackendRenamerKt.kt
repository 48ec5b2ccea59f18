/*
 * Turns rename results into protocol objects: a rename usage becomes a Usage, and a rename target
 * becomes a SymbolDefinition. The rest of the file links and calls method handles at run time.
 * Each handle is linked once and kept in one of six cells of CallSiteCache: cell 0 holds the entry
 * site, cell 1 holds the bootstrap handle, and cells 2 to 5 hold the exception sites. If linking
 * fails, the error is stored in the cell and thrown again on every later use.
 */
package fleet.backend.codeinsight

import com.intellij.refactoring.rename.api.ModifiableRenameUsage
import com.intellij.refactoring.rename.api.PsiRenameUsage
import fleet.api.SourceLocation
import fleet.api.StringDecoder
import fleet.backend.fs.fileAddress
import fleet.backend.ui.toProtocolIcon
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.Usage
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Returns null in two cases: the entry site gives serializers and this usage is not modifiable, or
 * the file has no virtual file or address. Otherwise it builds a Usage from the file address and
 * the protocol form of the range.
 */
internal fun PsiRenameUsage.toProtocolUsage(): Usage? {
      val key = 83160230529217L
      val serializers = decodeEntrySite(657826568885896697L, key)
      // The type check is skipped when the linked entry site yields no serializers.
      try {
            if (serializers != null && this !is ModifiableRenameUsage) {
                  return null
            }
      } catch (e: RuntimeException) {
            // Exceptions are passed through two linked exception sites before being rethrown.
            val mapped = try {
                  // exceptionSite1 returns an exception, which is thrown here and caught again at
                  // once, so mapped is that result whenever it is a RuntimeException.
                  throw exceptionSite1(e, 753148144758119560L, key)
            } catch (e2: RuntimeException) {
                  e2
            }
            throw exceptionSite2(mapped, 753148144758119560L, key)
      }
      // The elvis after the catch makes the function return null when either the virtual file or
      // its address is null.
      val fileAddress = try {
            file.virtualFile?.fileAddress()
      } catch (e: RuntimeException) {
            val mapped = try {
                  throw exceptionSite3(e, 753148144758119560L, key)
            } catch (e2: RuntimeException) {
                  e2
            }
            throw exceptionSite4(mapped, 753148144758119560L, key)
      } ?: return null
      return Usage(SourceLocation(fileAddress, range.toProtocol(), null), 0L, null, "", null, "-", null)
}

internal fun PsiElementRenameTarget.toSymbolDeclaration(): SymbolDefinition {
      val presentation = presentation
      // The icon and text are read from one presentation object taken once, so both come from the
      // same snapshot.
      return SymbolDefinition(element.sourceLocation(), SymbolDefinition.Presentation(presentation.icon.toProtocolIcon(), presentation.presentableText))
}

private fun passException(it: RuntimeException): RuntimeException = it

/**
 * Uses cache cell 0. The bootstrap is called with the lookup, a name and the (long, long) type,
 * and every call after the first reuses the call site it made.
 */
private fun decodeEntrySite(c1: Long, c2: Long): Array<DataSerializer<*, *>>? {
      var linked = CallSiteCache.cells[0]
      if (linked == null) {
            linked = try {
                  CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", decodeEntryType()), null)
            } catch (error: LinkageError) {
                  CallSiteCache.keep(0, null, error)
            }
      }
      try {
            // The cast is part of the exact invocation type (long, long) returning
            // Array<DataSerializer<*, *>>, so changing it makes the call fail.
            return (linked.get() as CallSite).target.invokeExact(c1, c2) as Array<DataSerializer<*, *>>?
      } catch (thrown: Throwable) {
            // pass rethrows the throwable unchanged, so errors and checked exceptions from the
            // target are not wrapped.
            throw CallSiteCache.pass(thrown)
      }
}

/**
 * Finds the static method a of StringDecoder with the bootstrap signature and keeps it in cell 1.
 * A ReflectiveOperationException is stored as the matching LinkageError, so later calls throw that
 * same error.
 */
private fun bootstrapHandle(): MethodHandle {
      var linked = CallSiteCache.cells[1]
      if (linked == null) {
            linked = try {
                  CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
            } catch (error: ReflectiveOperationException) {
                  CallSiteCache.keep(1, null, CallSiteCache.failure(error))
            } catch (error: LinkageError) {
                  CallSiteCache.keep(1, null, error)
            }
      }
      return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType = MethodType.methodType(CallSite::class.java, arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))

private fun decodeEntryType(): MethodType = MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!))

private fun exceptionSite1(p1: Any?, p2: Long, p3: Long): RuntimeException = exceptionSite(2, p1, p2, p3)

private fun exceptionSiteType(): MethodType = MethodType.methodType(RuntimeException::class.java, arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!))

private fun exceptionSite2(p1: Any?, p2: Long, p3: Long): RuntimeException = exceptionSite(3, p1, p2, p3)

private fun exceptionSite3(p1: Any?, p2: Long, p3: Long): RuntimeException = exceptionSite(4, p1, p2, p3)

private fun exceptionSite4(p1: Any?, p2: Long, p3: Long): RuntimeException = exceptionSite(5, p1, p2, p3)

// Links the exception site kept in the given cache cell and calls it.
private fun exceptionSite(cell: Int, p1: Any?, p2: Long, p3: Long): RuntimeException {
      // Cells 2 to 5 belong to exceptionSite1 through exceptionSite4 in that order. All four share
      // one type: (Object, long, long) returning RuntimeException.
      var linked = CallSiteCache.cells[cell]
      if (linked == null) {
            linked = try {
                  CallSiteCache.keep(cell, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
            } catch (error: LinkageError) {
                  CallSiteCache.keep(cell, null, error)
            }
      }
      try {
            return (linked.get() as CallSite).target.invokeExact(p1, p2, p3) as RuntimeException
      } catch (thrown: Throwable) {
            throw CallSiteCache.pass(thrown)
      }
}

/**
 * Holds either a linked value or the LinkageError from linking, never both, because each caller
 * passes null for one of the two.
 */
private class CallSiteCache(private val value: Any?, private val error: LinkageError?) {
      fun get(): Any? {
            if (error != null) {
                  throw error
            }
            return value
      }

      companion object {
            val cells = AtomicReferenceArray<CallSiteCache>(6)

            /**
             * compareAndSet keeps only the first entry stored. Reading cells[index] afterwards
             * means a thread that lost a race uses the winner's entry instead of its own.
             */
            fun keep(index: Int, value: Any?, error: LinkageError?): CallSiteCache = CallSiteCache(value, error).also { cells.compareAndSet(index, null, it) }.let {
                  cells[index]
            }

            fun site(bootstrap: MethodHandle, vararg p: Any?): Any = try {
                  // p is lookup, name, type, so p[2] is the MethodType that the linked target must
                  // match exactly.
                  val made = bootstrap.invokeWithArguments(*p)
                  if (made !is CallSite) throw ClassCastException()
                  if (made.target.type() != p[2]) throw WrongMethodTypeException()
                  made
            } catch (ex: Error) {
                  // Errors, including LinkageError, pass through unchanged. Any other throwable is
                  // wrapped in BootstrapMethodError.
                  throw ex
            } catch (ex: Throwable) {
                  throw BootstrapMethodError(ex)
            }

            /**
             * A LinkageError cause is returned as is. Otherwise, for example,
             * NoSuchMethodException becomes NoSuchMethodError, with the original cause attached,
             * or the exception itself if it has no cause.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError = when (val cause = thrown.cause) {
                  is LinkageError -> cause
                  else -> when (thrown) {
                        is IllegalAccessException -> IllegalAccessError(thrown.message)
                        is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                        is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                        else -> IncompatibleClassChangeError(thrown.message)
                  }.apply { initCause(thrown.cause ?: thrown) }
            }

            /**
             * Rejects a bootstrap that has fewer than two parameters or whose first parameter is
             * not Lookup. p[2] is the expected class, and the identity handle checks the bootstrap
             * result against it.
             */
            fun constant(bootstrap: MethodHandle, vararg p: Any?) = when (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                  true -> throw BootstrapMethodError()
                  else -> try {
                        MethodHandles.identity(p[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*p))
                  } catch (ex: Error) {
                        throw ex
                  } catch (ex: Throwable) {
                        throw BootstrapMethodError(ex)
                  }
            }

            /**
             * Always throws. The RuntimeException return type only lets callers write throw
             * pass(x).
             */
            fun pass(it: Throwable): RuntimeException = throw it
      }
}
