/*
 * Reports the real path of the running process's executable, but only in Fleet distribution mode
 * and only when the executable is not a java launcher; otherwise it returns null. invoke resolves
 * the current process's command to a real path and keeps it only if the file name is neither
 * "java" nor "java.exe". Each step that can throw a RuntimeException hands it to a wrap helper.
 * That helper passes it through a call site built on first use from StringDecoder's bootstrap
 * method and cached in CallSiteCell.cells. Slot 1 holds the bootstrap handle, which every other
 * slot links through, and the first cell stored in a slot is reused by all later calls.
 */
package fleet.preferences

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReferenceArray

internal object FrontendExecutable : () -> String? {
    override operator fun invoke(): String? {
        try {
            val salt = 129564925988649L
            val decoded = decodeString(-8275263206742527448L, salt)
            // Outside distribution mode nothing is inspected and the result is null.
            if (isFleetDistributionMode()) {
                // Optional.get throws NoSuchElementException when the platform gives no command,
                // and toRealPath throws IOException. Both arise outside the inner tries, so only
                // the outer catch sees them. toRealPath resolves symbolic links, so a link to a
                // java binary counts as java.
                val executablePath: Path = Path.of(ProcessHandle.current().info().command().get()).toRealPath()
                // An exception from the name check passes through wrap1, is thrown and caught
                // again by the next level, then goes through wrap2 and finally wrap3.
                val isJavaProcess: Boolean = try {
                    try {
                        val isJava = try {
                            executablePath.fileName.toString() == "java"
                        } catch (e: RuntimeException) {
                            throw wrap1(e, -8342726850275999202L, salt)
                        }
                        // "java.exe" also counts as a java launcher.
                        isJava || executablePath.fileName.toString() == "java.exe"
                    } catch (e: RuntimeException) {
                        throw wrap2(e, -8342726850275999202L, salt)
                    }
                } catch (e: RuntimeException) {
                    throw wrap3(e, -8342726850275999202L, salt)
                }
                val keepPath = try {
                    // The path is kept only for a non-java process. Example: file name "fleet"
                    // gives true, so the path is returned.
                    !isJavaProcess
                } catch (e: RuntimeException) {
                    throw wrap4(e, -8342726850275999202L, salt)
                }
                try {
                    // Example: a real path ending in /bin/java makes isJavaProcess true and
                    // keepPath false, so the result is null.
                    return if (keepPath) executablePath.toString() else null
                } catch (e: RuntimeException) {
                    throw wrap5(e, -8342726850275999202L, salt)
                }
            } else {
                return null
            }
        } catch (undeclared: Throwable) {
            throw rethrowUndeclared(undeclared)
        }
    }
    /**
     * Gives the (long, long) -> String type that link demands of the slot 0 target; a target of
     * any other type is rejected.
     */
    private fun decodeType(): MethodType {
        val parameterTypes = listOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        return MethodType.methodType(String::class.java, parameterTypes)
    }
    /**
     * Finds static method a of StringDecoder with the bootstrap signature and caches it in slot 1.
     * A reflective failure is turned into a LinkageError and cached instead, so every later call
     * rethrows that same error from get.
     */
    private fun bootstrapHandle(): MethodHandle {
        val linked = CallSiteCell.cells[1] ?: try {
            CallSiteCell.store(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
        } catch (ex: ReflectiveOperationException) {
            CallSiteCell.store(1, null, CallSiteCell.failure(ex))
        } catch (err: LinkageError) {
            CallSiteCell.store(1, null, err)
        }
        return linked.get() as MethodHandle
    }
    /**
     * Gives (Lookup, String, MethodType) -> CallSite, the standard shape of an invokedynamic
     * bootstrap method.
     */
    private fun bootstrapType(): MethodType {
        val parameterTypes = listOf<Class<*>>(
                MethodHandles.Lookup::class.java,
                String::class.java,
                MethodType::class.java,
        )
        return MethodType.methodType(CallSite::class.java, parameterTypes)
    }
    /**
     * Gives (Object, long, long) -> RuntimeException, the type that link checks for slots 2
     * through 6.
     */
    private fun wrapType(): MethodType {
        val parameterTypes = listOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        return MethodType.methodType(RuntimeException::class.java, parameterTypes)
    }
    /**
     * Links slot 6 on first use and calls its target with the exception and the two longs. If the
     * target returns null, the original exception is returned. Anything the target throws
     * propagates unchanged through pass.
     */
    private fun wrap5(x: Any, key: Long, salt: Long): RuntimeException {
        val linked = CallSiteCell.cells[6] ?: try {
            CallSiteCell.store(6, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapType()), null)
        } catch (err: LinkageError) {
            CallSiteCell.store(6, null, err)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(x, key, salt) as RuntimeException? ?: x as RuntimeException
        } catch (thrown: Throwable) {
            CallSiteCell.pass(thrown)
        }
    }
    /**
     * Works like wrap5 but uses slot 5.
     */
    private fun wrap4(x: Any, key: Long, salt: Long): RuntimeException {
        val linked = CallSiteCell.cells[5] ?: try {
            CallSiteCell.store(5, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapType()), null)
        } catch (err: LinkageError) {
            CallSiteCell.store(5, null, err)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(x, key, salt) as RuntimeException? ?: x as RuntimeException
        } catch (thrown: Throwable) {
            CallSiteCell.pass(thrown)
        }
    }
    /**
     * Works like wrap5 but uses slot 2.
     */
    private fun wrap1(x: Any, key: Long, salt: Long): RuntimeException {
        val linked = CallSiteCell.cells[2] ?: try {
            CallSiteCell.store(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapType()), null)
        } catch (err: LinkageError) {
            CallSiteCell.store(2, null, err)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(x, key, salt) as RuntimeException? ?: x as RuntimeException
        } catch (thrown: Throwable) {
            CallSiteCell.pass(thrown)
        }
    }
    /**
     * Links slot 0 on first use and invokes it with key and salt. invokeExact only works because
     * link has already confirmed the exact (long, long) -> String type.
     */
    private fun decodeString(key: Long, salt: Long): String? {
        val linked = CallSiteCell.cells[0] ?: try {
            CallSiteCell.store(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", decodeType()), null)
        } catch (err: LinkageError) {
            CallSiteCell.store(0, null, err)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(key, salt) as String?
        } catch (thrown: Throwable) {
            CallSiteCell.pass(thrown)
        }
    }
    /**
     * Declared to return RuntimeException so callers can write throw rethrowUndeclared(t), but it
     * always throws t itself, which lets checked exceptions pass out of invoke.
     */
    private fun rethrowUndeclared(t: Throwable): RuntimeException {
        throw t
    }
    // Holds a linked call site or method handle, or the linkage error that kept it from linking.
    private class CallSiteCell private constructor(private val value: Any?, private val error: LinkageError?) {
        /**
         * A cached error is rethrown on every access, so a slot that failed to link never tries
         * again.
         */
        fun get(): Any? = if (error != null) throw error else value
        companion object {
            /**
             * Seven slots: 0 for decodeString, 1 for the bootstrap handle, 2 to 6 for wrap1 to
             * wrap5.
             */
            val cells = AtomicReferenceArray<CallSiteCell?>(7)
            /**
             * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError whose
             * cause is that exception. A cause that is already a LinkageError is returned as it
             * is.
             */
            fun failure(ex: ReflectiveOperationException): LinkageError {
                val cause = ex.cause
                if (cause is LinkageError) return cause
                val linkageError = when (ex) {
                    is IllegalAccessException -> IllegalAccessError(ex.message)
                    is NoSuchMethodException -> NoSuchMethodError(ex.message)
                    is NoSuchFieldException -> NoSuchFieldError(ex.message)
                    else -> IncompatibleClassChangeError(ex.message)
                }
                linkageError.initCause(cause ?: ex)
                return linkageError
            }
            /**
             * Calls the bootstrap with lookup, name and type, and accepts only a CallSite whose
             * target type equals args[2]. Errors pass through, and any other throwable becomes a
             * BootstrapMethodError.
             */
            fun link(bootstrap: MethodHandle, vararg args: Any?): Any {
                try {
                    val result = bootstrap.invokeWithArguments(*args)
                    if (result !is CallSite) throw ClassCastException()
                    if (result.target.type() != args[2]) throw WrongMethodTypeException()
                    return result
                } catch (err: Error) {
                    throw err
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }
            fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? {
                try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
                    val constantType = args[2] as Class<*>
                    return MethodHandles.identity(constantType).invoke(bootstrap.invokeWithArguments(*args))
                } catch (err: Error) {
                    throw err
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }
            /**
             * Only the first cell stored in a slot is kept. A cell from a racing thread is dropped
             * and the winner is returned, so all callers see one value or one error.
             */
            fun store(cellIndex: Int, value: Any?, error: LinkageError?): CallSiteCell {
                val cell = CallSiteCell(value, error)
                cells.compareAndSet(cellIndex, null, cell)
                return cells[cellIndex]!!
            }
            /**
             * Its Nothing type lets a call end a try expression whose other branch yields a value.
             */
            fun pass(throwable: Throwable): Nothing {
                throw throwable
            }
        }
    }
    /**
     * Works like wrap5 but uses slot 4.
     */
    private fun wrap3(x: Any, key: Long, salt: Long): RuntimeException {
        val linked = CallSiteCell.cells[4] ?: try {
            CallSiteCell.store(4, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapType()), null)
        } catch (err: LinkageError) {
            CallSiteCell.store(4, null, err)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(x, key, salt) as RuntimeException? ?: x as RuntimeException
        } catch (thrown: Throwable) {
            CallSiteCell.pass(thrown)
        }
    }
    /**
     * Works like wrap5 but uses slot 3.
     */
    private fun wrap2(x: Any, key: Long, salt: Long): RuntimeException {
        val linked = CallSiteCell.cells[3] ?: try {
            CallSiteCell.store(3, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapType()), null)
        } catch (err: LinkageError) {
            CallSiteCell.store(3, null, err)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(x, key, salt) as RuntimeException? ?: x as RuntimeException
        } catch (thrown: Throwable) {
            CallSiteCell.pass(thrown)
        }
    }
}
