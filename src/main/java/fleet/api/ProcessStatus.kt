/*
 * Defines a closed set of serializable process states, each a singleton object written under its
 * own serial name. When the companion is first initialized, it resolves a static method named a on
 * StringDecoder through a private lookup and asks it for a call site of type (Any, long, long)
 * returning void. It checks the result and invokes that target once with fixed arguments.
 * Reflective lookup failures become linkage errors, and non-Error bootstrap failures are wrapped
 * in BootstrapMethodError.
 */
package fleet.api

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmStatic

@Serializable
sealed class ProcessStatus {
    @Serializable
    @SerialName("Idle")
    object Idle : ProcessStatus()
    @Serializable
    @SerialName("Run")
    object Run : ProcessStatus()
    @Serializable
    @SerialName("Sleep")
    object Sleep : ProcessStatus()
    @Serializable
    @SerialName("Stop")
    object Stop : ProcessStatus()
    @Serializable
    @SerialName("Zombie")
    object Zombie : ProcessStatus()
    @Serializable
    @SerialName("Unknown")
    object Unknown : ProcessStatus()

    companion object {
        @JvmStatic
        var label: String? = null

        init {
            // Runs once, at companion initialization.
            invokeSite("rUJAMb", 7654917566023411374L, 123536806799770L)
        }

        // Links a call site through CallSiteBootstrap.a and invokes its target once.
        private fun invokeSite(value: Any, code: Long, context: Long) {
            // privateLookupIn grants private access to ProcessStatus, and this lookup is what the
            // bootstrap method receives.
            val lookup = MethodHandles.privateLookupIn(ProcessStatus::class.java, MethodHandles.lookup())
            val bootstrap = try {
                lookup.findStatic(
                    StringDecoder::class.java, "a",
                    MethodType.methodType(
                        CallSite::class.java,
                        MethodHandles.Lookup::class.java,
                        String::class.java,
                        MethodType::class.java
                    )
                )
            } catch (error: ReflectiveOperationException) {
                throw linkageFailure(error)
            }
            val type = MethodType.methodType(Void.TYPE, Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
            val site = try {
                val made = bootstrap.invokeWithArguments(lookup, "\u00d9", type)
                if (made !is CallSite) {
                    throw ClassCastException()
                }
                // A target whose type differs from the requested one would fail at invocation, so
                // it is rejected here.
                if (made.target.type() != type) {
                    throw WrongMethodTypeException()
                }
                made
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
            site.target.invokeWithArguments(value, code, context)
        }

        // Maps a reflective lookup failure to the matching linkage error.
        private fun linkageFailure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            // A linkage error already present as the cause is returned as is, not wrapped again.
            if (cause is LinkageError) {
                return cause
            }
            val error: LinkageError = when (thrown) {
                is IllegalAccessException -> IllegalAccessError(thrown.message)
                is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                else -> IncompatibleClassChangeError(thrown.message)
            }
            // Keeps the underlying cause, or the reflective exception itself when it has none.
            error.initCause(cause ?: thrown)
            return error
        }
    }
}
