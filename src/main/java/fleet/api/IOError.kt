package fleet.api

import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.Serializable

@Serializable
sealed class IOError {

    companion object {
        @JvmStatic
        var serializers: Array<DataSerializer>? = null

        init {
            // Runs once when the companion is initialized, so the call site is linked and invoked
            // before serializers is first used.
            linkSite(null, -7846768861809569369L, 90762821406852L)
        }

        // Links the call site once through the bootstrap method, caches it and invokes its target.
        private fun linkSite(context: Any?, key: Long, seed: Long) {
            // Slot 0 caches the linked call site. A LinkageError from linking is stored in its
            // place rather than thrown here.
            var linked = Linkage.cells.get(0)
            if (linked == null) {
                linked = try {
                    Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null)
                } catch (error: LinkageError) {
                    Linkage.keep(0, null, error)
                }
            }
            try {
                (linked.get() as CallSite).target.invoke(context, key, seed)
            } catch (thrown: Throwable) {
                // Every Throwable from the target goes through Linkage.pass before being rethrown.
                throw Linkage.pass(thrown)
            }
        }

        private fun bootstrapHandle(): MethodHandle {
            var linked = Linkage.cells.get(1)
            if (linked == null) {
                linked = try {
                    Linkage.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a", bootstrapType()), null)
                } catch (error: ReflectiveOperationException) {
                    // Reflective failures are wrapped by Linkage.failure before being stored,
                    // while a LinkageError is stored as is.
                    Linkage.keep(1, null, Linkage.failure(error))
                } catch (error: LinkageError) {
                    Linkage.keep(1, null, error)
                }
            }
            return linked.get() as MethodHandle
        }

        private fun bootstrapType(): MethodType {
            val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            return MethodType.methodType(CallSite::class.java, parameters)
        }

        /**
         * Must match the (Any?, Long, Long) arguments that linkSite passes to invoke.
         */
        private fun siteType(): MethodType {
            val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(Void.TYPE, parameters)
        }
    }
}
