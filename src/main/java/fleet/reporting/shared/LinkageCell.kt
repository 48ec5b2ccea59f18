/*
 * Links call sites and bootstrap handles once and caches each outcome in a shared three-slot
 * array. Callers check a slot and, on a miss, link through site or a reflective lookup. They store
 * the result or the LinkageError with keep, then call get, which returns the stored link or
 * rethrows the stored error.
 */
package fleet.reporting.shared

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class LinkageCell(
  val value: Any?,
  val error: LinkageError?,
) {
  /**
   * A stored error is rethrown on every call, so a failed link keeps failing the same way and is
   * never retried.
   */
  fun get(): Any? =
    if (error != null) throw error
    else value

  companion object {
    /**
     * Holds, per linked call site, either the linked result or the LinkageError raised while linking it.
     */
    internal val cells = AtomicReferenceArray<LinkageCell>(3)

    internal fun site(
      bootstrap: MethodHandle,
      vararg arguments: Any?,
    ): CallSite {
      return try {
        val result = bootstrap.invokeWithArguments(*arguments)
        if (result !is CallSite) {
          throw ClassCastException()
        }
        // arguments[2] is the expected MethodType, so a bootstrap that returns a site with any
        // other target type is rejected.
        if (result.target.type() != arguments[2]) {
          throw WrongMethodTypeException()
        }
        (result)
      } catch (error: Error) {
        throw error
      } catch (throwable: Throwable) {
        // Errors pass through unchanged. Anything else, including the ClassCastException and
        // WrongMethodTypeException thrown above, is wrapped in BootstrapMethodError.
        throw BootstrapMethodError(throwable)
      }
    }

    internal fun constant(
      bootstrap: MethodHandle,
      vararg arguments: Any?,
    ): Any? {
      return try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
          throw BootstrapMethodError()
        }
        MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      } catch (error: Error) {
        throw error
      } catch (throwable: Throwable) {
        throw BootstrapMethodError(throwable)
      }
    }

    internal fun failure(thrown: ReflectiveOperationException): LinkageError =
      (thrown.cause as? LinkageError) ?: run {
        // Later checks override earlier ones. For example, a NoSuchMethodException becomes a
        // NoSuchMethodError whose cause is the exception's own cause, or the exception itself if
        // it has none.
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
        if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
        if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
        error.apply { initCause(thrown.cause ?: thrown) }
      }

    internal fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
      // Only the first writer fills the slot, so a thread that loses the race gets the winner's
      // cell and all callers see one outcome.
      cells.compareAndSet(cell, null, LinkageCell(value, error))
      return cells[cell]
    }

    // Rethrows the original throwable unchanged
    internal fun pass(thrown: Throwable): RuntimeException = throw thrown
  }
}
