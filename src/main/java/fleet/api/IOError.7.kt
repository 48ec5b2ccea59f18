package fleet.api

import fleet.rpc.core.Blob
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable sealed root, so each subclass is encoded polymorphically, with a type discriminator
 * naming the subclass.
 */
@Serializable
sealed class IOError {
    /**
     * The SerialName pins the wire discriminator to "FileHashMismatch", so renaming the Kotlin
     * class does not change the encoded form.
     */
    @Serializable
    @SerialName(value = "FileHashMismatch")
    class FileHashMismatch(private val message: String, val actualHash: Blob) : IOError() {
        companion object {
            // Links call site 87 on first use, then invokes it.
            @JvmStatic
            private fun site75(p0: Any?, p1: Long, p2: Long): RuntimeException {
                // Each index has its own cell; 87 and 88 are kept apart, so the two sites link
                // independently.
                var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(87)
                if (linked == null) {
                    try {
                        linked = CallSiteLinkage.keep(
                            index = 87,
                            site = CallSiteLinkage.site(
                                head = bootstrapHandle(),
                                caller = MethodHandles.lookup(),
                                name = "\u00d9",
                                type = exceptionSiteType()
                            ),
                            error = null
                        )
                    } catch (expected: LinkageError) {
                        // A LinkageError is stored under the same index, so later calls take the
                        // stored entry instead of linking again.
                        linked = CallSiteLinkage.keep(
                            index = 87,
                            site = null,
                            error = expected
                        )
                    }
                }

                try {
                    // invokeExact needs the exact type (Any?, Long, Long) returning
                    // RuntimeException; changing a parameter or the cast throws
                    // WrongMethodTypeException.
                    return (linked!!.get() as CallSite).getTarget().invokeExact(p0, p1, p2) as RuntimeException
                } catch (expected1: Throwable) {
                    // Every Throwable from the call, including that mismatch, goes through pass.
                    throw CallSiteLinkage.pass(expected1)
                }
            }

            // Links call site 88 on first use, then invokes it.
            @JvmStatic
            private fun site76(p0: Any?, p1: Long, p2: Long): RuntimeException {
                var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(88)
                if (linked == null) {
                    try {
                        linked = CallSiteLinkage.keep(
                            index = 88,
                            site = CallSiteLinkage.site(
                                head = bootstrapHandle(),
                                caller = MethodHandles.lookup(),
                                name = "\u00d9",
                                type = exceptionSiteType()
                            ),
                            error = null
                        )
                    } catch (expected: LinkageError) {
                        linked = CallSiteLinkage.keep(
                            index = 88,
                            site = null,
                            error = expected
                        )
                    }
                }

                try {
                    return (linked!!.get() as CallSite).getTarget().invokeExact(p0, p1, p2) as RuntimeException
                } catch (expected1: Throwable) {
                    throw CallSiteLinkage.pass(expected1)
                }
            }
        }
    }

    companion object {
        private var `$serializers`: Array<out DataSerializer<*>>? = null
    }
}
