/*
 * Keeps a product code and an active flag. When the file class is initialized, it runs a check
 * through a call site linked at run time and, if the check returns false, calls a second linked
 * site with true. Each linked function caches its call site, or its link failure, in its own
 * LinkageCell slot: 0 for the check, 1 for the shared bootstrap handle and 2 for the update.
 */
package fleet.reporting.shared

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

const val productCode = "FLT"

var active = false

// Runs when the file class is loaded; both calls are linked at run time through StringDecoder.a
private val initialized: Unit = run {
  val key = 83065304463154L
  if (!linkedTest(3789620396061297017L, key)) {
    linkedUpdate(true, 3789567621027182870L, key)
  }
}

fun isInactive(): Boolean = !active

private fun linkedTest(id: Long, key: Long): Boolean {
  // After the first call the cached cell is reused. A stored LinkageError makes every later call
  // rethrow it without linking again.
  val linked = LinkageCell.cells.get(0) ?: try {
    LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", testType()), null)
  } catch (error: LinkageError) {
    LinkageCell.keep(0, null, error)
  }
  try {
    // invokeWithArguments boxes the primitive boolean result of the (long, long) boolean target,
    // so the cast to Boolean holds.
    return (linked.get() as CallSite).target.invokeWithArguments(id, key) as Boolean
  } catch (thrown: Throwable) {
    throw LinkageCell.pass(thrown)
  }
}

private fun bootstrapHandle(): MethodHandle {
  val linked = LinkageCell.cells.get(1) ?: try {
    // Reflective lookup failures are turned into LinkageErrors by LinkageCell.failure, so slot 1
    // ends up holding either a handle or a LinkageError.
    LinkageCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
  } catch (error: ReflectiveOperationException) {
    LinkageCell.keep(1, null, LinkageCell.failure(error))
  } catch (error: LinkageError) {
    LinkageCell.keep(1, null, error)
  }
  return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType {
  val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
  return MethodType.methodType(CallSite::class.java, parameters)
}

private fun testType(): MethodType {
  val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
  return MethodType.methodType(java.lang.Boolean.TYPE, parameters)
}

private fun linkedUpdate(value: Boolean, id: Long, key: Long) {
  val linked = LinkageCell.cells.get(2) ?: try {
    // The site is linked with the (boolean, long, long) void type, and LinkageCell.site rejects a
    // target of any other type.
    LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", updateType()), null)
  } catch (error: LinkageError) {
    LinkageCell.keep(2, null, error)
  }
  try {
    (linked.get() as CallSite).target.invokeWithArguments(value, id, key)
  } catch (thrown: Throwable) {
    throw LinkageCell.pass(thrown)
  }
}

private fun updateType(): MethodType {
  val parameters = arrayOf<Class<*>>(java.lang.Boolean.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
  return MethodType.methodType(Void.TYPE, parameters)
}
