/*
 * Defines a sealed, serializable family of I/O error values, each carrying a message, together
 * with machinery that lazily links method-handle call sites and caches them in one shared array.
 * When the outer companion is initialized, its init block calls linkSite once. linkSite links cell
 * 0 through a bootstrap handle cached in cell 1, then invokes the target with an object and two
 * longs. FileHashMismatch's companion has its own helpers, each owning one cell (77 and 79 to 88),
 * and they share a bootstrap handle cached in cell 78. CallSiteLinkage keeps the first result
 * stored in each cell, whether a value or a LinkageError, so every later caller sees that same
 * outcome.
 */
package fleet.api

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Sealed errors surfaced by the I/O API, serialized polymorphically under each variant's serial name.
@Serializable
sealed class IOError {

    companion object {
        /**
         * Starts null, and no code in this class assigns it, so readers must handle the null case.
         */
        @JvmStatic
        var serializers: Array<DataSerializer<*, *>>? = null

        /**
         * Runs once, when the companion is initialized. On the JVM, a non-Error escaping here
         * surfaces as ExceptionInInitializerError, while an Error propagates as is. After either,
         * the class cannot be initialized again.
         */
        init {
            linkSite(null, -7846768861809569369L, 90762821406852L)
        }

        // Links the call site once through the bootstrap method, caches it and invokes its target.
        private fun linkSite(context: Any?, key: Long, seed: Long) {
            // A null cell means no linking attempt has finished yet. Two threads may both try, but
            // keep's compareAndSet makes them share whichever result was stored first.
            var linked = CallSiteLinkage.cells.get(0)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null)
                } catch (error: LinkageError) {
                    // The failure is cached, so every later call rethrows this same error from
                    // get() without trying to link again.
                    CallSiteLinkage.keep(0, null, error)
                }
            }
            // Uses invoke rather than invokeExact, so the boxed Any? and Long arguments are
            // adapted to the (Object, long, long)void type built by siteType.
            try {
                (linked.get() as CallSite).target.invoke(context, key, seed)
            } catch (thrown: Throwable) {
                // Every Throwable from the target goes through CallSiteLinkage.pass before being rethrown.
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun bootstrapHandle(): MethodHandle {
            // Cell 1 holds the bootstrap handle for the outer companion only; FileHashMismatch's
            // companion caches its own copy in cell 78.
            var linked = CallSiteLinkage.cells.get(1)
            if (linked == null) {
                linked = try {
                    // findStatic requires a static method with exactly the (Lookup, String,
                    // MethodType)CallSite shape. A name or shape mismatch raises
                    // NoSuchMethodException, which is handled below.
                    CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
                } catch (error: ReflectiveOperationException) {
                    // Reflective failures are wrapped by CallSiteLinkage.failure before being stored,
                    // while a LinkageError is stored as is.
                    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(1, null, error)
                }
            }
            // If the lookup failed, get() throws the stored LinkageError. That error is caught by
            // linkSite's LinkageError handler, so cell 0 then caches the same failure.
            return linked.get() as MethodHandle
        }

        private fun bootstrapType(): MethodType {
            // This is the standard invokedynamic bootstrap shape: a lookup, a name, the site's
            // MethodType, and a CallSite returned.
            val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            return MethodType.methodType(CallSite::class.java, parameters)
        }

        private fun siteType(): MethodType {
            // (Object, long, long)void matches the three values passed from the init block: a null
            // context and two long constants.
            val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(Void.TYPE, parameters)
        }
    }

    @Serializable
    @SerialName("FileNotFound")
    data class FileNotFound(
        val message: String
    ) : IOError()


    @Serializable
    @SerialName("PermissionDenied")
    data class PermissionDenied(val message: String) : IOError() {
        companion object
    }

  @Serializable
  @SerialName("DirectoryNotEmpty")
  data class DirectoryNotEmpty(
    val message: String
  ) : IOError()

  @Serializable
  @SerialName("FileAlreadyExists")
  data class FileAlreadyExists(val message: String)  : IOError()

  @SerialName("Other")
  @Serializable
  data class Other(val message: String) : fleet.api.IOError()

  /**
   * The path is not a directory where one was needed.
   */
  @Serializable
  @SerialName("NotDirectory")
  data class NotDirectory(val message: String) : IOError()


    /**
     * Adds the hash that was actually found to the message. actualHash is encoded with
     * BlobSerializer rather than a serializer chosen from Blob itself.
     */
    @Serializable
    @SerialName(value = "FileHashMismatch")
    data class FileHashMismatch(
        val message: String,
        @Serializable(with = BlobSerializer::class) val actualHash: Blob
    ) : IOError() {
        companion object {
            /**
             * Returns its argument unchanged.
             */
            private fun passThrough(e: RuntimeException): RuntimeException = e

            // Each helper resolves its call site once, caches it by slot and invokes its target.
            private fun siteSerializers(p0: Long, p1: Long): Array<DataSerializer<*, *>> {
                // Cell 77 belongs to this helper alone. The call site is linked once with type
                // (long, long)DataSerializer[] and reused on later calls.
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
                    // primitive longs in, Array<DataSerializer<*, *>> out. Boxing an argument or
                    // dropping the cast makes the types differ, and the call fails with
                    // WrongMethodTypeException.
                    return (cs0.get() as CallSite).target.invokeExact(p0, p1) as Array<DataSerializer<*, *>>
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            /**
             * Cell 79 holds a site of type (Object, long, long)RuntimeException. The helper
             * returns the exception instead of throwing it, so the caller decides whether to
             * throw.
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
                    // The cast to RuntimeException keeps the invokeExact call shape equal to
                    // runtimeExceptionType(). Without it, the return type would not match.
                    return (cs1.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            /**
             * Has the same type as siteSerializers but uses cell 80, so it links and caches a
             * separate CallSite that may have a different target.
             */
            private fun siteSerializersAgain(p0: Long, p1: Long): Array<DataSerializer<*, *>> {
                var cs2 = CallSiteLinkage.cells.get(80)
                if (cs2 == null) {
                    cs2 = try {
                        CallSiteLinkage.keep(80, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", serializersType()), null)
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(80, null, e)
                    }
                }
                try {
                    return (cs2.get() as CallSite).target.invokeExact(p0, p1) as Array<DataSerializer<*, *>>
                } catch (e: Throwable) {
                    throw CallSiteLinkage.pass(e)
                }
            }
            /**
             * Cells 81 to 86 repeat the same pattern. Each helper links its own site of type
             * (Object, long, long)RuntimeException.
             */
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
                // Cell 78 is separate from the outer companion's cell 1, so this companion
                // performs its own lookup and caches any failure separately.
                var h = CallSiteLinkage.cells.get(78)
                if (h == null) {
                    h = try {
                        // The lookup is created in this companion, so access checks on the
                        // bootstrap method are made against this class.
                        CallSiteLinkage.keep(78, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
                    } catch (e: ReflectiveOperationException) {
                        // failure turns the reflective exception into a LinkageError, so callers
                        // of get() see one error kind for every kind of lookup failure.
                        CallSiteLinkage.keep(78, null, CallSiteLinkage.failure(e))
                    } catch (e: LinkageError) {
                        CallSiteLinkage.keep(78, null, e)
                    }
                }
                return h.get() as MethodHandle
            }
            private fun bootstrapType(): MethodType {
                return MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            }
            private fun serializersType(): MethodType {
                // The class of an empty DataSerializer array is the runtime array class
                // DataSerializer[], which is the return type the sites in cells 77 and 80 must
                // have.
                return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
            }
            private fun runtimeExceptionType(): MethodType {
                return MethodType.methodType(RuntimeException::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
            }

            // Links call site 87 on first use, then invokes it.
            @JvmStatic
            private fun site75(p0: Any?, p1: Long, p2: Long): RuntimeException {
                // keep always returns the cell's non-null stored entry, so the !! below cannot
                // fail once either branch has run.
                var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(87)
                if (linked == null) {
                    try {
                        linked = CallSiteLinkage.keep(
                            cell = 87,
                            value = CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u00d9",
                                runtimeExceptionType()
                            ),
                            error = null
                        )
                    } catch (expected: LinkageError) {
                        linked = CallSiteLinkage.keep(
                            cell = 87,
                            value = null,
                            error = expected
                        )
                    }
                }

                try {
                    // getTarget() is the same accessor as target. If linking failed, get()
                    // rethrows the cached LinkageError, and the catch below passes it on.
                    return (linked!!.get() as CallSite).getTarget().invokeExact(p0, p1, p2) as RuntimeException
                } catch (expected1: Throwable) {
                    throw CallSiteLinkage.pass(expected1)
                }
            }

            // Links call site 88 on first use, then invokes it.
            @JvmStatic
            private fun site76(p0: Any?, p1: Long, p2: Long): RuntimeException {
                // Same as site75, but for cell 88.
                var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(88)
                if (linked == null) {
                    try {
                        linked = CallSiteLinkage.keep(
                            cell = 88,
                            value = CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u00d9",
                                runtimeExceptionType()
                            ),
                            error = null
                        )
                    } catch (expected: LinkageError) {
                        linked = CallSiteLinkage.keep(
                            cell = 88,
                            value = null,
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


  // Caches the linkage result of each call-site cell and turns bootstrap failures into linkage errors.
  private class CallSiteLinkage(val value: Any?, val error: LinkageError?) {
    /**
     * Rethrows the cached linkage failure on every call, so a failed cell never retries.
     */
    fun get(): Any? {
      if (error != null) throw error
      return value
    }

    companion object {
      /**
       * The array has 111 slots, and the highest cell used here is 88. Any index of 111 or more
       * makes get and keep throw IndexOutOfBoundsException.
       */
      val cells = AtomicReferenceArray<CallSiteLinkage>(111)

      /**
       * Only an empty cell is filled. If a thread's own attempt failed but another thread had
       * already stored a success, this returns that success, and the reverse also holds.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells.get(cell)
      }

      /**
       * arguments[2] must be the site's MethodType. For example, (lookup, name, (long,
       * long)DataSerializer[]) requires the CallSite's target to have exactly that type.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          // ClassCastException and WrongMethodTypeException are not Errors, so the second catch
          // wraps them in BootstrapMethodError.
          if (made !is CallSite) throw ClassCastException()
          if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result is
       * then converted through identity on the Class in arguments[2].
       */
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (
            bootstrap.type().parameterCount() < 2 ||
              bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
          )
            // This BootstrapMethodError is an Error, so the first catch rethrows it without
            // wrapping.
            throw BootstrapMethodError()
          // invoke adapts the Object argument to the identity handle's type, so a result of the
          // wrong class raises ClassCastException, which is wrapped below.
          return MethodHandles.identity(arguments[2] as Class<*>)
            .invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun failure(thrown: ReflectiveOperationException): LinkageError {
        // A cause that is already a LinkageError is returned directly, with no new wrapper.
        if (thrown.cause is LinkageError) return thrown.cause as LinkageError
        // Errors map by exception type: IllegalAccessException becomes IllegalAccessError,
        // NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
        // NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. Each keeps the
        // original message.
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
        if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
        if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
        // The new error has no cause yet, so initCause succeeds. The original cause is preferred,
        // and the exception itself is used when it has none.
        error.initCause(thrown.cause ?: thrown)
        return error
      }

      /**
       * Any Throwable is thrown unchanged; the return type lets
       * callers write throw pass(e).
       */
      fun pass(thrown: Throwable): RuntimeException = throw thrown
    }
  }
}
