/*
 * Decides whether a file's type is overridden to plain text: only a file whose parent folder is
 * named `scratches` and whose grandparent is `.fleet` can get plain text, and then only when a
 * linked flag is set or the name-based type lookup finds nothing. Flags and error handling go
 * through call sites built lazily by a bootstrap handle, `a` on `StringDecoder`. The handle and
 * every call site are cached per cell in a shared 14-slot atomic array, so each is linked at most
 * once.
 */
package fleet.backend

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.fileTypes.impl.FileTypeOverrider
import com.intellij.openapi.vfs.VirtualFile
import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * File type overrider for files lying in `.fleet/scratches` folders.
 *
 * Such files are treated as plain text, except for the files where the actual filetype is already known.
 */
class FleetFileTypeOverrider : FileTypeOverrider {
  /**
   * Returns null to leave the detected type alone, or `PlainTextFileType` to force plain text.
   */
  override fun getOverriddenFileType(file: VirtualFile): FileType? {
    val key = 1118266881091L
    val failureCode = 8561747488015939156L
    // The flag is the boolean that the call site in cell 0 returns for these two longs.
    val isStringsFile = linkedFlag(0, 8475140056419647251L, key)
    val isScratch = try {
      isInFleetFolder(file)
    }
    catch (e: RuntimeException) {
      // The exception first goes through cell 2's site, whatever comes out of that is handed to
      // cell 3, and cell 3's result is thrown.
      throw linkedFailure(3, rethrown(2, e, failureCode, key), failureCode, key)
    }
    if (isStringsFile) {
      // With the flag set, no name lookup happens: a scratch file becomes plain text and any other
      // file is left as is.
      return if (isScratch) PlainTextFileType.INSTANCE else null
    }
    else {
      if (!isScratch) return null
      val type = try {
        FileTypeManager.getInstance().getFileTypeByFileName(file.name)
      }
      catch (e: RuntimeException) {
        throw linkedFailure(4, e, failureCode, key)
      }
      // `UnknownFileType` means no registered type matched the name, so only then does plain text
      // replace it.
      if (type != UnknownFileType.INSTANCE) {
        // file type was already detected, do not override it
        return null
      }
      return PlainTextFileType.INSTANCE
    }
  }

  // check if file lies directly in a `.fleet/scratches` folder
  private fun isInFleetFolder(file: VirtualFile): Boolean {
    val key = 69513839368877L
    val failureCode = -2864480923890624326L
    val isStringsFile = linkedFlag(6, -2633619765787749891L, key)
    // With this flag set, `scratchesFolder` stays null and the check below returns false, whatever
    // the path.
    val scratchesFolder = if (isStringsFile) null else {
      val parent = try {
        file.parent
      }
      catch (e: RuntimeException) {
        throw linkedFailure(8, rethrown(7, e, failureCode, key), failureCode, key)
      }
      try {
        parent?.name
      }
      catch (e: RuntimeException) {
        throw linkedFailure(8, e, failureCode, key)
      }
    }
    // The comparison is exact and case-sensitive, and a file with no parent yields null, so it
    // also fails here.
    if (scratchesFolder != "scratches") return false
    val parent = try {
      file.parent
    }
    catch (e: RuntimeException) {
      // Errors here pass through the sites in cells 9, 10 and 11 in that order.
      throw linkedFailure(11, rethrown(10, rethrown(9, e, failureCode, key), failureCode, key), failureCode, key)
    }
    val grandparent = try {
      parent?.parent
    }
    catch (e: RuntimeException) {
      throw linkedFailure(11, e, failureCode, key)
    }
    val parentPath = try {
      grandparent?.name
    }
    catch (e: RuntimeException) {
      throw linkedFailure(12, e, failureCode, key)
    }
    // A missing grandparent gives null, which never equals `.fleet`.
    return parentPath == ".fleet"
  }

  /**
   * The result is cast to Boolean, so a target that returns anything else fails with
   * `ClassCastException`.
   */
  private fun linkedFlag(cell: Int, code: Long, key: Long): Boolean =
    link(cell, flagType()).target.invokeWithArguments(code, key) as Boolean

  private fun linkedFailure(cell: Int, error: RuntimeException, code: Long, key: Long): RuntimeException =
    link(cell, failureType()).target.invokeWithArguments(error, code, key) as RuntimeException

  // passes the error through a failure site and returns whatever ends up being thrown
  private fun rethrown(cell: Int, error: RuntimeException, code: Long, key: Long): RuntimeException =
    try {
      // Whether the failure site returns an exception or throws one, the catch turns it into the
      // return value; any throwable that is not a `RuntimeException` still propagates.
      throw linkedFailure(cell, error, code, key)
    }
    catch (e: RuntimeException) {
      e
    }

  // binds the call site of the cell through the bootstrap method once; a linkage failure is kept as well
  private fun link(cell: Int, type: MethodType): CallSite {
    // If two threads race, `keep` stores only the first `Linked`, and both get that same instance
    // back.
    val linked = callSites.get(cell) ?: try {
      keep(cell, site(bootstrap(), MethodHandles.lookup(), "\u00d9", type), null)
    }
    catch (error: LinkageError) {
      keep(cell, null, error)
    }
    // A stored `LinkageError` is rethrown on this and every later call, so a failed cell is never
    // linked again.
    return linked.get() as CallSite
  }

  private fun bootstrap(): MethodHandle {
    // Cell 1 holds the bootstrap handle itself, cached the same way as the call sites.
    val linked = callSites.get(1) ?: try {
      keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
    }
    catch (error: ReflectiveOperationException) {
      keep(1, null, failure(error))
    }
    catch (error: LinkageError) {
      keep(1, null, error)
    }
    return linked.get() as MethodHandle
  }

  private companion object {
    /**
     * Cells are indexed 0 to 13; an empty cell means nothing has been linked there yet.
     */
    val callSites = AtomicReferenceArray<Linked?>(14)

    /**
     * Holds either a linked value or the error from linking it; `get` throws the error if there is
     * one.
     */
    class Linked(private val value: Any?, private val error: LinkageError?) {
      fun get(): Any? {
        if (error != null) throw error
        return value
      }
    }

    fun keep(cell: Int, value: Any?, error: LinkageError?): Linked {
      callSites.compareAndSet(cell, null, Linked(value, error))
      // The cell is re-read after the CAS so that the winning value is returned.
      return callSites.get(cell)!!
    }

    fun bootstrapType(): MethodType =
      MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)

    fun flagType(): MethodType =
      MethodType.methodType(Boolean::class.java, Long::class.java, Long::class.java)

    fun failureType(): MethodType =
      MethodType.methodType(RuntimeException::class.java, Any::class.java, Long::class.java, Long::class.java)

    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
      try {
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is CallSite) throw ClassCastException()
        // `arguments[2]` is the requested `MethodType`, and the site's target must match it
        // exactly.
        if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
        return made
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    /**
     * Maps a reflective exception to the matching `LinkageError`; for example, a
     * `NoSuchMethodException` with no cause becomes a `NoSuchMethodError` whose cause is that
     * exception.
     */
    fun failure(thrown: ReflectiveOperationException): LinkageError {
      val cause = thrown.cause
      if (cause is LinkageError) return cause
      var error: LinkageError = IncompatibleClassChangeError(thrown.message)
      if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
      if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
      if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
      error.initCause(cause ?: thrown)
      return error
    }
  }
}
