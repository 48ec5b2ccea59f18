package fleet.api

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class IOError {
    companion object {
        private var serializers: Array<DataSerializer>? = null
    }

    /**
     * The SerialName tag, not the Kotlin class name, identifies this case in serialized form.
     * actualHash is encoded through BlobSerializer.
     */
    @Serializable
    @SerialName(value = "FileHashMismatch")
    data class FileHashMismatch(
        val message: String,
        @Serializable(with = BlobSerializer::class) val actualHash: Blob
    ) : IOError() {
        companion object {
            private fun passThrough(e: RuntimeException): RuntimeException = e

            // Each helper resolves its call site once, caches it by slot and invokes its target.
            private fun siteSerializers(p0: Long, p1: Long): Array<DataSerializer> {
                // Slot 77 starts null and is linked on first use only. A LinkageError is not
                // thrown here; it goes to keep with a null site, and the stored result is read
                // through get() below.
                var cs0 = CallSiteLinkage.cells.get(77)
                if (cs0 == null) {
                    cs0 = try {
                        CallSiteLinkage.keep(77, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", serializersType()), null)
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(77, null, e)
                    }
                }
                try {
                    // invokeExact needs the call shape to match serializersType() exactly: two
                    // primitive longs in, Array<DataSerializer> out. Boxing an argument or
                    // dropping the cast makes the types differ, and the call fails with
                    // WrongMethodTypeException.
                    return (cs0.get() as CallSite).target.invokeExact(p0, p1) as Array<DataSerializer>
                } catch (e: Throwable) {
                    // Every Throwable from the target, checked or not, goes through
                    // CallSiteLinkage.pass before it leaves, since invokeExact declares Throwable.
                    throw CallSiteLinkage.pass(e)
                }
            }
            /**
             * These helpers share one pattern and differ only in slot: 79 and 81 through 86. Each
             * takes (Any, long, long) and returns RuntimeException.
             */
            private fun siteRuntimeException(p0: Any, p1: Long, p2: Long): RuntimeException {
                var cs1 = CallSiteLinkage.cells.get(79)
                if (cs1 == null) {
                    cs1 = try {
                        CallSiteLinkage.keep(79, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", runtimeExceptionType()), null)
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(79, null, e)
                    }
                }
                try {
                    return (cs1.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            /**
             * This has the same type as slot 77 but keeps its own slot 80, so it links and caches
             * a separate call site.
             */
            private fun siteSerializersAgain(p0: Long, p1: Long): Array<DataSerializer> {
                var cs2 = CallSiteLinkage.cells.get(80)
                if (cs2 == null) {
                    cs2 = try {
                        CallSiteLinkage.keep(80, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", serializersType()), null)
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(80, null, e)
                    }
                }
                try {
                    return (cs2.get() as CallSite).target.invokeExact(p0, p1) as Array<DataSerializer>
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            private fun siteRuntimeException81(p0: Any, p1: Long, p2: Long): RuntimeException {
                var cs3 = CallSiteLinkage.cells.get(81)
                if (cs3 == null) {
                    cs3 = try {
                        CallSiteLinkage.keep(81, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", runtimeExceptionType()), null)
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(81, null, e)
                    }
                }
                try {
                    return (cs3.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            private fun siteRuntimeException82(p0: Any, p1: Long, p2: Long): RuntimeException {
                var cs4 = CallSiteLinkage.cells.get(82)
                if (cs4 == null) {
                    cs4 = try {
                        CallSiteLinkage.keep(82, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", runtimeExceptionType()), null)
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(82, null, e)
                    }
                }
                try {
                    return (cs4.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            private fun siteRuntimeException83(p0: Any, p1: Long, p2: Long): RuntimeException {
                var cs5 = CallSiteLinkage.cells.get(83)
                if (cs5 == null) {
                    cs5 = try {
                        CallSiteLinkage.keep(83, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", runtimeExceptionType()), null)
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(83, null, e)
                    }
                }
                try {
                    return (cs5.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            private fun siteRuntimeException84(p0: Any, p1: Long, p2: Long): RuntimeException {
                var cs6 = CallSiteLinkage.cells.get(84)
                if (cs6 == null) {
                    cs6 = try {
                        CallSiteLinkage.keep(84, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", runtimeExceptionType()), null)
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(84, null, e)
                    }
                }
                try {
                    return (cs6.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            private fun siteRuntimeException85(p0: Any, p1: Long, p2: Long): RuntimeException {
                var cs7 = CallSiteLinkage.cells.get(85)
                if (cs7 == null) {
                    cs7 = try {
                        CallSiteLinkage.keep(85, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", runtimeExceptionType()), null)
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(85, null, e)
                    }
                }
                try {
                    return (cs7.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            private fun siteRuntimeException86(p0: Any, p1: Long, p2: Long): RuntimeException {
                var cs8 = CallSiteLinkage.cells.get(86)
                if (cs8 == null) {
                    cs8 = try {
                        CallSiteLinkage.keep(86, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", runtimeExceptionType()), null)
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(86, null, e)
                    }
                }
                try {
                    return (cs8.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            // Looks up the static bootstrap method shared by all call sites above.
            private fun bootstrapHandle(): MethodHandle {
                // Slot 78 holds the shared bootstrap handle and sits between the call-site slots
                // 77 and 79. Each slot number must stay unique, or two entries would overwrite
                // each other's cached value.
                var h = CallSiteLinkage.cells.get(78)
                if (h == null) {
                    h = try {
                        // The lookup comes from this companion, so StringDecoder.a must be static,
                        // reachable from here, and have exactly bootstrapType().
                        CallSiteLinkage.keep(78, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
                    } catch (e: ReflectiveOperationException) {
                        // Reflective failures from findStatic, such as a missing or inaccessible
                        // method, are wrapped by failure(). A LinkageError is stored as it is.
                        CallSiteLinkage.keep(78, null, CallSiteLinkage.failure(e))
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(78, null, e)
                    }
                }
                return h.get() as MethodHandle
            }
            private fun bootstrapType(): MethodType {
                // This is the standard bootstrap shape (Lookup, String name, MethodType) returning
                // CallSite. Every site passes its own name and type through it.
                return MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            }
            private fun serializersType(): MethodType {
                return MethodType.methodType(Array<DataSerializer>::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
            }
            private fun runtimeExceptionType(): MethodType {
                // The first parameter is erased to Object, while the others stay primitive long,
                // matching the p0: Any, p1: Long, p2: Long helpers.
                return MethodType.methodType(RuntimeException::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
            }
        }
    }
}
