/*
 * Declares the kotlinx.serialization event hierarchy for code-insight documents and editors,
 * together with many private helpers that build and call method-handle call sites. Each helper
 * follows the same steps. It reads a numbered cell from CallSiteCache.cells. If the cell is empty,
 * it gets the bootstrap handle for StringDecoder.a, builds a CallSite from that handle, a lookup,
 * a fixed name and a MethodType, and stores the result with keep. Then it calls target.invokeExact
 * and routes every Throwable through CallSiteCache.pass. Two site shapes occur: (Object, long,
 * long) returning RuntimeException, and (long, long) returning int[]. The bootstrap handle always
 * has to be obtained before a site can be built, and the slot numbers used by the helpers are all
 * distinct.
 */
package fleet.api.workspace

import andel.operation.Operation
import fleet.api.StringDecoder
import fleet.api.workspace.document.MediaType
import fleet.util.UID
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed class CodeInsightEvent {
  public companion object {
    private var CACHED_INDICES: IntArray? = null
    private var cachedIndices_v21: IntArray? = null
  }

  /**
   * The serial name "DocumentCreated" differs from the class name, so renaming this class leaves
   * the wire format unchanged, while changing the SerialName breaks decoding of existing data.
   */
  @Serializable
  @SerialName(value = "DocumentCreated")
  public class DocumentOpened(public val document: CodeInsightDocument? = null) : CodeInsightEvent() {
    /**
     * The helpers in this companion use slots 4 to 9, one per helper, and all share the (Object,
     * long, long) to RuntimeException shape.
     */
    public companion object {
      // Each helper links its own call-site cell once through the shared bootstrap
      // and then passes the exception with its two keys through the linked target.
      private fun exceptionSiteAt4(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        // A non-null cell from an earlier call skips linking entirely, so the bootstrap runs at
        // most once per successful keep into this slot.
        var linked = CallSiteCache.cells.get(4)
        if (linked == null) {
          linked = try {
            // bootstrapHandle() is evaluated first because CallSiteCache.site needs the handle to
            // build the site. A failure there escapes this try unless it is a LinkageError.
            CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            // A LinkageError from linking is handed to keep in place of a site, so the cell
            // carries the error instead of a CallSite.
            CallSiteCache.keep(4, null, error)
          }
        }
        try {
          // invokeExact needs the static call type to match exceptionSiteType exactly. p0 is
          // Object, p1 and p2 are primitive long, and the cast fixes the return type as
          // RuntimeException; any mismatch fails with WrongMethodTypeException.
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          // Anything thrown by the target, or by a type mismatch, goes through pass, and whatever
          // pass returns is what the caller sees thrown.
          throw CallSiteCache.pass(thrown)
        }
      }

      /**
       * Inside this companion, this member shadows the top-level exceptionSiteType.
       * Long::class.java is the primitive long class here, so both functions build the same
       * (Object, long, long) RuntimeException type.
       */
      private fun exceptionSiteType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
        return MethodType.methodType(RuntimeException::class.java, parameters)
      }

      /**
       * The same steps as slot 4, kept in slot 5. Because the site in a cell is used as is, a slot
       * must never be reused for a different MethodType.
       */
      private fun exceptionSiteAt5(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        var linked = CallSiteCache.cells.get(5)
        if (linked == null) {
          linked = try {
            CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteCache.keep(5, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          throw CallSiteCache.pass(thrown)
        }
      }

      /**
       * Slot 6, with the same exception-producing shape and the same link-once, then invoke,
       * order.
       */
      private fun exceptionSiteAt6(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        var linked = CallSiteCache.cells.get(6)
        if (linked == null) {
          linked = try {
            CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteCache.keep(6, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          throw CallSiteCache.pass(thrown)
        }
      }

      /**
       * Slot 7. For example, the first call finds the cell empty, links and keeps a site, and
       * invokes it; a second call reads the cell and invokes directly.
       */
      private fun exceptionSiteAt7(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        var linked = CallSiteCache.cells.get(7)
        if (linked == null) {
          linked = try {
            CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteCache.keep(7, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          throw CallSiteCache.pass(thrown)
        }
      }

      /**
       * Slot 8, the same shape; only the slot index distinguishes it from its siblings.
       */
      private fun exceptionSiteAt8(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        var linked = CallSiteCache.cells.get(8)
        if (linked == null) {
          linked = try {
            CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteCache.keep(8, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          throw CallSiteCache.pass(thrown)
        }
      }

      /**
       * Slot 9, the last of this companion's slots. The next free index used elsewhere in this
       * file is 17.
       */
      private fun exceptionSiteAt9(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        var linked = CallSiteCache.cells.get(9)
        if (linked == null) {
          linked = try {
            CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteCache.keep(9, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          throw CallSiteCache.pass(thrown)
        }
      }
    }
  }

  /**
   * lastEditId is nullable but has no default, so under default decoding settings the key must be
   * present, although its value may be null.
   */
  @Serializable
  @SerialName(value = "DocumentChanged")
  public data class DocumentChanged(
    public val documentId: CodeInsightDocumentId,
    public val timestamp: Long,
    public val operation: Operation,
    public val lastEditId: UID?,
  ) : CodeInsightEvent() {
    // Links the call site kept in slot 37 on first use and invokes it.
    private fun translateException(cause: Any, key: Long, seed: Long): RuntimeException {
      // Slot 37 belongs only to this helper; the top-level bootstrapHandle and exceptionSiteType
      // are used because DocumentChanged declares neither.
      val cacheSlot = 37
      // The elvis operator links only when the cell is null; otherwise the cached cell is used
      // without touching the bootstrap.
      val linked = CallSiteCache.cells.get(cacheSlot) ?: try {
        CallSiteCache.keep(cacheSlot, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
      }
      catch (error: java.lang.LinkageError) {
        CallSiteCache.keep(cacheSlot, null, error)
      }
      try {
        // cause, key and seed are statically Any, long and long, which matches exceptionSiteType,
        // so invokeExact accepts the call.
        return (linked.get() as java.lang.invoke.CallSite).getTarget().invokeExact(cause, key, seed) as RuntimeException
      }
      catch (thrown: Throwable) {
        // return throw never returns. The expression has type Nothing, so the caller only ever
        // receives the Throwable that pass produced.
        return throw CallSiteCache.pass(thrown)
      }
    }

  }

  /**
   * A document was saved.
   */
  @SerialName(value = "DocumentSaved") @Serializable data class DocumentSaved(
    val documentId: CodeInsightDocumentId,
    val timestamp: Long,
  ) : CodeInsightEvent() {
    /**
     * Returns its argument unchanged, so callers get back the same RuntimeException instance they
     * passed in.
     */
    private fun passThrough(e: RuntimeException): RuntimeException {
      return e
    }

    // Links the call site kept in slot 45 on first use and invokes it.
    private fun fetchKeys(key: Long, seed: Long): IntArray? {
      // Slot 45 holds a (long, long) to int[] site. Here bootstrapHandle() resolves to this
      // class's own member, which caches in slot 46 rather than slot 18.
      val cacheSlot = 45
      val linked = CallSiteCache.cells.get(cacheSlot) ?: try {
        // keysType gives (long, long) int[]; the site must be built with that type for the
        // invokeExact below to match.
        CallSiteCache.keep(cacheSlot, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", keysType()), null)
      }
      catch (error: java.lang.LinkageError) {
        CallSiteCache.keep(cacheSlot, null, error)
      }
      try {
        // IntArray? still has the runtime type int[], so the nullable cast does not change the
        // exact call type.
        return (linked.get() as java.lang.invoke.CallSite).getTarget().invokeExact(key, seed) as IntArray?
      }
      catch (thrown: Throwable) {
        return throw CallSiteCache.pass(thrown)
      }
    }

    // Looks up the bootstrap method once and keeps it in slot 46.
    private fun bootstrapHandle(): MethodHandle {
      // This member shares its lookup target and type with the top-level bootstrapHandle but
      // caches in slot 46, so the two handles are resolved and stored independently.
      val cacheSlot = 46
      val linked = CallSiteCache.cells.get(cacheSlot) ?: try {
        // findStatic looks up a static method named a on StringDecoder whose type is exactly
        // bootstrapType; a different parameter list would not be found.
        CallSiteCache.keep(cacheSlot, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
      }
      catch (error: java.lang.ReflectiveOperationException) {
        // findStatic reports a missing or inaccessible method as a ReflectiveOperationException.
        // That error is converted by failure before being stored, whereas a LinkageError is stored
        // unchanged.
        CallSiteCache.keep(cacheSlot, null, CallSiteCache.failure(error))
      }
      catch (error: java.lang.LinkageError) {
        CallSiteCache.keep(cacheSlot, null, error)
      }
      // The cast assumes the cell yields the MethodHandle stored by keep; a cell stored with an
      // error holds no handle.
      return linked.get() as MethodHandle
    }

    /**
     * The parameters are (Lookup, String, MethodType) and the result is CallSite, which is the
     * standard leading bootstrap signature that CallSiteCache.site is given a handle for.
     */
    private fun bootstrapType(): MethodType {
      return MethodType.methodType(
        java.lang.invoke.CallSite::class.java,
        arrayOf<Class<*>>(MethodHandles.Lookup::class.java,java.lang.String::class.java,MethodType::class.java)
      )
    }

    /**
     * java.lang.Long.TYPE is the primitive long class, so this equals the top-level intArrayType.
     */
    private fun keysType(): MethodType {
      return MethodType.methodType(
        IntArray::class.java,
        arrayOf<Class<*>>(java.lang.Long.TYPE!!,java.lang.Long.TYPE!!)
      )
    }

    /**
     * Companion helpers cannot reach DocumentSaved's instance members, so their bootstrapHandle()
     * calls resolve to the top-level function and slot 18.
     */
    companion object {
      @JvmStatic
      private fun type16(): MethodType {
        // All three entries are filled before use, so the array passed to methodType has no null
        // elements. The result is (Object, long, long) RuntimeException.
        val argTypes = arrayOfNulls<Class<*>>(3)
        argTypes[0] = Any::class.java
        argTypes[1] = java.lang.Long.TYPE
        argTypes[2] = java.lang.Long.TYPE
        return MethodType.methodType(RuntimeException::class.java, argTypes)
      }

      // Each call site is linked on first use, cached in the linker's cell table and then invoked.
      @JvmStatic
      private fun linkFault47(obj: Any, idx: Long, flags: Long): RuntimeException {
        // Slots 47 to 56 belong to this companion. Here hl is a var so that both branches can
        // assign the cell before it is invoked.
        var hl = CallSiteCache.cells.get(47)
        if (hl == null)
          try {
            // The site for slot 47 is built with type16, matching the Any, Long, Long parameters
            // and the RuntimeException cast below.
            hl = CallSiteCache.keep(
              47,
              CallSiteCache.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            // On a LinkageError, the cell returned by keep carries the error, and hl.get() below
            // depends on what that cell yields.
            hl = CallSiteCache.keep(47, null, error)
          }
        try {
          // obj is statically Any and idx and flags are long, which fits type16 exactly as
          // invokeExact requires.
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteCache.pass(error)
        }
      }

      /**
       * This site takes only (Long, Long) and returns IntArray, so it is built with intArrayType()
       * instead of type16(), and its invokeExact cast must stay IntArray.
       */
      @JvmStatic
      private fun linkSlots48(idx: Long, flags: Long): IntArray {
        var hl = CallSiteCache.cells.get(48)
        if (hl == null)
          try {
            hl = CallSiteCache.keep(
              48,
              CallSiteCache.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "Ù",
                intArrayType(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteCache.keep(48, null, error)
          }
        try {
          // The two long arguments and the IntArray cast together form the call type (long, long)
          // int[].
          return (hl.get() as CallSite).target.invokeExact(idx, flags) as IntArray
        } catch (error: Throwable) {
          throw CallSiteCache.pass(error)
        }
      }

      /**
       * Slot 49 repeats slot 47's shape and steps; only the cell index differs.
       */
      @JvmStatic
      private fun linkFault49(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteCache.cells.get(49)
        if (hl == null)
          try {
            hl = CallSiteCache.keep(
              49,
              CallSiteCache.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteCache.keep(49, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteCache.pass(error)
        }
      }

      /**
       * Slot 50, the same (Object, long, long) RuntimeException site linked through the top-level
       * bootstrap.
       */
      @JvmStatic
      private fun linkFault50(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteCache.cells.get(50)
        if (hl == null)
          try {
            hl = CallSiteCache.keep(
              50,
              CallSiteCache.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteCache.keep(50, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteCache.pass(error)
        }
      }

      /**
       * Slot 51. Linking is attempted only while the cell is null, so after a stored result no
       * further bootstrap calls happen for this slot.
       */
      @JvmStatic
      private fun linkFault51(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteCache.cells.get(51)
        if (hl == null)
          try {
            hl = CallSiteCache.keep(
              51,
              CallSiteCache.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteCache.keep(51, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteCache.pass(error)
        }
      }

      /**
       * Slot 52, identical in structure to slot 47, with its own cell.
       */
      @JvmStatic
      private fun linkFault52(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteCache.cells.get(52)
        if (hl == null)
          try {
            hl = CallSiteCache.keep(
              52,
              CallSiteCache.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteCache.keep(52, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteCache.pass(error)
        }
      }

      /**
       * Slot 53, the same shape and failure routing through pass.
       */
      @JvmStatic
      private fun linkFault53(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteCache.cells.get(53)
        if (hl == null)
          try {
            hl = CallSiteCache.keep(
              53,
              CallSiteCache.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteCache.keep(53, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteCache.pass(error)
        }
      }

      /**
       * Slot 54, the same steps; cells 47 to 56 are never shared with the top-level helpers, which
       * use 17 to 36.
       */
      @JvmStatic
      private fun linkFault54(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteCache.cells.get(54)
        if (hl == null)
          try {
            hl = CallSiteCache.keep(
              54,
              CallSiteCache.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteCache.keep(54, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteCache.pass(error)
        }
      }

      /**
       * Slot 55, the same exception-producing site.
       */
      @JvmStatic
      private fun linkFault55(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteCache.cells.get(55)
        if (hl == null)
          try {
            hl = CallSiteCache.keep(
              55,
              CallSiteCache.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteCache.keep(55, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteCache.pass(error)
        }
      }

      /**
       * Slot 56, the highest index used in this file.
       */
      @JvmStatic
      private fun linkFault56(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteCache.cells.get(56)
        if (hl == null)
          try {
            hl = CallSiteCache.keep(
              56,
              CallSiteCache.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteCache.keep(56, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteCache.pass(error)
        }
      }
    }
  }

  /**
   * newDocumentMediaType is nullable with no default, so unlike DocumentOpened.document it is not
   * filled in when the key is absent.
   */
  @Serializable
  @SerialName("DocumentProfileChanged")
  data class DocumentProfileChanged(
    val documentId: CodeInsightDocumentId,
    val newDocumentLocation: DocumentLocation,
    val newDocumentMediaType: MediaType?,
  ) : CodeInsightEvent()

  @Serializable
  @SerialName("DocumentClosed")
  data class DocumentClosed(val documentId: CodeInsightDocumentId) : CodeInsightEvent()

  /**
   * Serialized as "EditorCreated", so the serial name and the class name differ, as with
   * DocumentOpened.
   */
  @Serializable
  @SerialName("EditorCreated")
  public data class EditorOpened(val editor: CodeInsightEditor) : CodeInsightEvent()

  @Serializable
  @SerialName("EditorClosed")
  data class EditorClosed(val editor: CodeInsightEditor) : CodeInsightEvent() {
    /**
     * This override replaces the data-class equals, so equality depends only on editor, the sole
     * property.
     */
    override fun equals(other: Any?): Boolean {
      // Identical references skip straight to true without comparing editor.
      if (this !== other) {
        // Any other type, including other CodeInsightEvent subclasses and null, is unequal.
        if (other !is CodeInsightEvent.EditorClosed) {
          return false
        }
        // Delegates to CodeInsightEditor.equals, so this event's equality follows whatever that
        // type defines.
        if (
        !editor.equals(
            other.editor
          )
        ) {
          return false
        }
      }
      return true
    }

    /**
     * It hashes only editor, the same field equals compares, so equal events always produce equal
     * hash codes.
     */
    override fun hashCode(): Int = editor.hashCode()

    /**
     * The format matches the usual data-class form, for example EditorClosed(editor=<editor
     * text>).
     */
    override fun toString(): String = "EditorClosed(editor=$editor)"
  }
}


// Each helper links its call site once through the shared cell table, then invokes it.
private fun flagsFromCell17(p0: Long, p1: Long): IntArray {
    // Slot 17 holds a (long, long) to int[] site built with intArrayType; the invokeExact cast
    // below must stay IntArray to match.
    val linked = CallSiteCache.cells.get(17) ?: run {
        try {
            CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", intArrayType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(17, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Top-level handle cache in slot 18, used by every helper here except DocumentSaved's own members,
 * which use slot 46.
 */
private fun bootstrapHandle(): MethodHandle =
  (CallSiteCache.cells.get(18) ?: run {
      try {
          // On a hit in slot 18, this lookup is skipped and the stored handle is returned
          // directly.
          CallSiteCache.keep(18, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
          // The handling matches slot 46: reflective lookup failures are converted with failure,
          // and linkage errors are stored as they are.
          CallSiteCache.keep(18, null, CallSiteCache.failure(error))
      } catch (error: LinkageError) {
          CallSiteCache.keep(18, null, error)
      }
  }).get() as MethodHandle

/**
 * Returns the same bootstrap type as DocumentSaved.bootstrapType; both must stay aligned with
 * StringDecoder.a's signature.
 */
private fun bootstrapType(): MethodType =
  MethodType.methodType(
      CallSite::class.java,
      arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
  )

/**
 * javaPrimitiveType gives the primitive long class, so the site type is (long, long) int[] and not
 * boxed Long.
 */
private fun intArrayType(): MethodType =
  MethodType.methodType(
      IntArray::class.java,
      arrayOf(Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
  )

/**
 * Uses primitive long for the last two parameters, so callers must pass Long values that are not
 * nullable for invokeExact to match.
 */
private fun exceptionSiteType(): MethodType =
  MethodType.methodType(
      RuntimeException::class.java,
      arrayOf(Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
  )

/**
 * Slot 19 uses the exception shape; p0 is nullable Any, which still has the static type Object for
 * invokeExact.
 */
private fun errorFromCell19(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(19) ?: run {
        try {
            CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(19, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 20 follows the same link-once, invoke-exact steps as slot 19.
 */
private fun errorFromCell20(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(20) ?: run {
        try {
            CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(20, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 21, the same exception shape with its own cell.
 */
private fun errorFromCell21(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(21) ?: run {
        try {
            CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(21, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 22 uses the int[] shape and differs from slot 17 only by index.
 */
private fun hashCodeFlags(p0: Long, p1: Long): IntArray {
    val linked = CallSiteCache.cells.get(22) ?: run {
        try {
            CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", intArrayType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(22, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 23, the exception shape. The name does not change what the site does; the bootstrap result
 * decides that.
 */
private fun hashCodeCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(23) ?: run {
        try {
            CallSiteCache.keep(23, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(23, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 24, the same exception shape and routing through pass.
 */
private fun hashCodeResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(24) ?: run {
        try {
            CallSiteCache.keep(24, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(24, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 25 uses the int[] shape built from intArrayType.
 */
private fun equalsFlags(p0: Long, p1: Long): IntArray {
    val linked = CallSiteCache.cells.get(25) ?: run {
        try {
            CallSiteCache.keep(25, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", intArrayType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(25, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 26, the exception shape.
 */
private fun identityCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(26) ?: run {
        try {
            CallSiteCache.keep(26, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(26, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 27, the exception shape.
 */
private fun identityResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(27) ?: run {
        try {
            CallSiteCache.keep(27, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(27, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 28, the exception shape.
 */
private fun typeCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(28) ?: run {
        try {
            CallSiteCache.keep(28, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(28, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 29, the exception shape.
 */
private fun typeResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(29) ?: run {
        try {
            CallSiteCache.keep(29, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(29, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 30, the exception shape.
 */
private fun documentIdCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(30) ?: run {
        try {
            CallSiteCache.keep(30, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(30, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 31, the exception shape.
 */
private fun documentIdResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(31) ?: run {
        try {
            CallSiteCache.keep(31, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(31, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 32, the exception shape.
 */
private fun timestampCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(32) ?: run {
        try {
            CallSiteCache.keep(32, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(32, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 33, the exception shape.
 */
private fun timestampResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(33) ?: run {
        try {
            CallSiteCache.keep(33, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(33, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 34, the exception shape.
 */
private fun operationCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(34) ?: run {
        try {
            CallSiteCache.keep(34, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(34, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 35, the exception shape.
 */
private fun operationResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(35) ?: run {
        try {
            CallSiteCache.keep(35, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(35, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}

/**
 * Slot 36 is the last top-level slot. The next index in use is 37, in DocumentChanged, so any new
 * helper needs an index not already taken.
 */
private fun lastEditIdCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteCache.cells.get(36) ?: run {
        try {
            CallSiteCache.keep(36, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteCache.keep(36, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteCache.pass(thrown)
    }
}
