/*
 * Answers whether the file behind an FSDFileAttributesView is hidden, as a function object that
 * returns a Boolean. Each call first invokes a call site, linked through the static "a" method of
 * StringDecoder, with two long keys, and returns false whenever that call gives a non-null string.
 * Otherwise it reads the view's attributes and returns their isHidden flag. A RuntimeException
 * from either read goes through further linked call sites, whose returned exception is thrown.
 * LinkageCell keeps four slots for the call sites, the bootstrap handle and any linking error, and
 * the first value stored in a slot is reused every time after.
 */
package fleet.backend.fs

import fleet.api.FileAttributes
import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class HiddenAttributeLookup(
  private val view: FSDFileSystemProvider.FSDFileAttributesView,
) : Function0<Boolean> {
  private companion object {
    const val CLASS_KEY: Long = -2354125286986690531L
    const val METHOD_KEY: Long = -2564063468499886413L
  }

  /**
   * Example: a null decode result and attributes with isHidden true give true. A non-null decode
   * result, or null attributes, gives false before any flag is read.
   */
  override operator fun invoke(): Boolean {
    val R_METHOD_KEY: Long = 26957729029809L
    val accessor = decodeString(
      CLASS_KEY,
      R_METHOD_KEY
    )
    if (accessor != null) {
      return false
    }
    // On failure, the exception returned by wrapAttempt is thrown and caught straight back as
    // wrapped, as is a RuntimeException raised inside it. wrapRethrow then gives the exception the
    // caller receives.
    val attrs: FileAttributes = try {
      view.attrs
    }
    catch (failure: RuntimeException) {
      throw run {
        val wrapped: RuntimeException = try {
          throw wrapAttempt(failure, METHOD_KEY, R_METHOD_KEY)
        }
        catch (rethrown: RuntimeException) {
          rethrown
        }
        wrapRethrow(wrapped, METHOD_KEY, R_METHOD_KEY)
      }
    } ?: return false
    // A failure reading the flag skips wrapAttempt and goes only through wrapRethrow.
    return try {
      attrs.isHidden
    }
    catch (failure: RuntimeException) {
      throw run {
        val iae: RuntimeException = failure
        wrapRethrow(iae, METHOD_KEY, R_METHOD_KEY)
      }
    }
  }

  private fun passThrough(iae: RuntimeException): RuntimeException {
    return iae
  }

  /**
   * Slot 0: links once, then returns what the cached target gives for the two keys.
   */
  private fun decodeString(
    first: Long,
    second: Long,
  ): String? {
    val site: Any
    val fallback: Any
    // When threads race to link, keep stores just the first cell and every racer uses it.
    var cached: LinkageCell? = LinkageCell.cells.get(0)
    if (cached == null) {
      cached = try {
        site = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", decodeType())
        LinkageCell.keep(0, site, null)
      }
      catch (error: LinkageError) {
        fallback = error
        // Keeping the error means later calls rethrow it from get and never link again.
        LinkageCell.keep(0, null, fallback)
      }
    }
    try {
      // invokeExact needs exactly (long, long) to String, the type site checked against
      // decodeType. pass rethrows a target failure unchanged.
      return (cached!!.get() as CallSite).getTarget().invokeExact(first, second) as String
    }
    catch (t: Throwable) {
      throw LinkageCell.pass(t)
    }
  }

  /**
   * Slot 1. failure turns a ReflectiveOperationException from findStatic into a LinkageError
   * before caching, so get only rethrows LinkageErrors.
   */
  private fun bootstrapHandle(): MethodHandle {
    val found: Any
    val found2: Any
    val fallback: Any
    var cached: LinkageCell? = LinkageCell.cells.get(1)
    if (cached == null) {
      cached = try {
        found = MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType())
        LinkageCell.keep(1, found, null)
      }
      catch (error: ReflectiveOperationException) {
        found2 = error
        LinkageCell.keep(1, null, LinkageCell.failure(found2))
      }
      catch (error: LinkageError) {
        fallback = error
        LinkageCell.keep(1, null, fallback)
      }
    }
    return cached!!.get() as MethodHandle
  }

  /**
   * The (Lookup, String, MethodType) to CallSite shape that "a" must match for findStatic.
   */
  private fun bootstrapType(): MethodType =
    MethodType.methodType(
      CallSite::class.java,
      arrayOf(
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java,
      ),
    )

  private fun decodeType(): MethodType =
    MethodType.methodType(
      String::class.java,
      arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE),
    )

  /**
   * Slot 2, linked with wrapType. Its target receives the failed exception and both keys and
   * returns an exception.
   */
  private fun wrapAttempt(
    p0: Any?,
    p1: Long,
    p2: Long,
  ): RuntimeException {
    val site: Any
    val fallback: Any
    var cached: LinkageCell? = LinkageCell.cells.get(2)
    if (cached == null) {
      cached = try {
        site = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapType())
        LinkageCell.keep(2, site, null)
      }
      catch (error: LinkageError) {
        fallback = error
        LinkageCell.keep(2, null, fallback)
      }
    }
    try {
      return (cached!!.get() as CallSite).getTarget().invokeExact(p0, p1, p2) as RuntimeException
    }
    catch (t: Throwable) {
      throw LinkageCell.pass(t)
    }
  }

  /**
   * Used for both slot 2 and slot 3, so each target must be (Object, long, long) to
   * RuntimeException.
   */
  private fun wrapType(): MethodType =
    MethodType.methodType(
      RuntimeException::class.java,
      arrayOf(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE),
    )

  /**
   * Slot 3, linked and called like wrapAttempt. The exception it returns is the one finally
   * thrown.
   */
  private fun wrapRethrow(
    p0: Any?,
    p1: Long,
    p2: Long,
  ): RuntimeException {
    val site: Any
    val fallback: Any
    var cached: LinkageCell? = LinkageCell.cells.get(3)
    if (cached == null) {
      cached = try {
        site = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapType())
        LinkageCell.keep(3, site, null)
      }
      catch (error: LinkageError) {
        fallback = error
        LinkageCell.keep(3, null, fallback)
      }
    }
    try {
      return (cached!!.get() as CallSite).getTarget().invokeExact(p0, p1, p2) as RuntimeException
    }
    catch (t: Throwable) {
      throw LinkageCell.pass(t)
    }
  }

  // Caches a linked call site or handle, or the error raised while linking it.
  private class LinkageCell(
    private val value: Any?,
    private val error: LinkageError?,
  ) {
    /**
     * Throws the stored error when there is one, so a failed link keeps failing the same way.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * Slots: 0 the decode site, 1 the bootstrap handle, 2 the wrapAttempt site, 3 the
       * wrapRethrow site.
       */
      val cells: AtomicReferenceArray<LinkageCell> = AtomicReferenceArray(4)

      fun keep(
        index: Int,
        value: Any?,
        error: LinkageError?,
      ): LinkageCell {
        // Only an empty slot is filled, so the cell returned may be one stored earlier by another
        // thread.
        cells.compareAndSet(index, null, LinkageCell(value, error))
        return cells.get(index)
      }

      /**
       * args are the lookup, the name and the expected MethodType in that order. args[2] is read
       * below.
       */
      fun site(
        bootstrap: MethodHandle,
        vararg args: Any?,
      ): Any =
        try {
          run {
            val site: Any = bootstrap.invokeWithArguments(*args)
            if (site !is CallSite) {
              throw ClassCastException()
            }
            // A wrong target type is rejected when linking instead of failing at invokeExact
            // later.
            if (site.getTarget().type() != args[2]) {
              throw WrongMethodTypeException()
            }
            site
          }
        }
        catch (e: Error) {
          throw e
        }
        catch (t: Throwable) {
          // Errors go out as they are. Other throwables, such as the two thrown above, are wrapped
          // in BootstrapMethodError.
          throw BootstrapMethodError(t)
        }

      /**
       * Requires a bootstrap whose first parameter is a Lookup and sends its result through an
       * identity handle for the Class in args[2], so a value of another class fails.
       */
      fun constant(
        bootstrap: MethodHandle,
        vararg args: Any?,
      ): Any =
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
        }
        catch (e: Error) {
          throw e
        }
        catch (t: Throwable) {
          throw BootstrapMethodError(t)
        }

      /**
       * Example: an IllegalAccessException without a cause becomes an IllegalAccessError with its
       * message and itself as cause. A LinkageError cause is returned directly.
       */
      fun failure(e: ReflectiveOperationException): LinkageError {
        if (e.cause is LinkageError) {
          return e.cause as LinkageError
        }
        var translated: LinkageError = IncompatibleClassChangeError(e.message)
        if (e is IllegalAccessException) {
          translated = IllegalAccessError(e.message)
        }
        if (e is NoSuchMethodException) {
          translated = NoSuchMethodError(e.message)
        }
        if (e is NoSuchFieldException) {
          translated = NoSuchFieldError(e.message)
        }
        translated.initCause(if (e.cause == null) e else e.cause)
        return translated
      }

      /**
       * Returning RuntimeException lets callers write throw pass(t), while the Throwable itself,
       * checked or not, escapes unchanged.
       */
      fun pass(t: Throwable): RuntimeException = throw t
    }
  }
}
