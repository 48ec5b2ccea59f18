package fleet.api.workspace

import fleet.api.workspace.document.MediaType

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass's SerialName is the type tag written for polymorphic CodeInsightEvent values, so
 * changing it breaks reading data written under the old tag, while renaming the Kotlin class does
 * not.
 */
@Serializable
sealed class CodeInsightEvent {
  companion object {
    private var cachedIndices_v21: IntArray? = null
  }

  @Serializable
  @SerialName("DocumentSaved")
  class DocumentSaved : CodeInsightEvent() {
    companion object {
      @JvmStatic
      private fun type16(): MethodType {
        // The order here fixes the call order obj, idx, flags. Long.TYPE is primitive long, so the
        // Long arguments are passed unboxed.
        val argTypes = arrayOfNulls<Class<*>>(3)
        argTypes[0] = Any::class.java
        argTypes[1] = java.lang.Long.TYPE
        argTypes[2] = java.lang.Long.TYPE
        // The first argument is the return type. The array holds only the parameter types.
        return MethodType.methodType(RuntimeException::class.java, argTypes)
      }

      // Each call site is linked on first use, cached in the linker's cell table and then invoked.
      @JvmStatic
      private fun linkFault47(obj: Any, idx: Long, flags: Long): RuntimeException {
        // The index 47 must be the same in the lookup and in both keep calls, and no other method
        // may use it, or two sites would share one cell.
        var hl = CallSiteLinker.cells.get(47)
        if (hl == null)
          try {
            hl = CallSiteLinker.keep(
              47,
              CallSiteLinker.site(
                handle5(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            // A LinkageError is kept under the same index in place of a site, so it is not thrown
            // here but reaches the caller when the cell is read below.
            hl = CallSiteLinker.keep(47, null, error)
          }
        try {
          // invokeExact needs the call site's type to match exactly, so the argument order (Any,
          // Long, Long) and the cast to RuntimeException must stay in step with type16().
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          // Every Throwable raised by the target or by reading the cell goes through pass, and
          // whatever it returns is what gets thrown.
          throw CallSiteLinker.pass(error)
        }
      }

      /**
       * This site takes only (Long, Long) and returns IntArray, so it is built with type15()
       * instead of type16(), and its invokeExact cast must stay IntArray.
       */
      @JvmStatic
      private fun linkSlots48(idx: Long, flags: Long): IntArray {
        var hl = CallSiteLinker.cells.get(48)
        if (hl == null)
          try {
            hl = CallSiteLinker.keep(
              48,
              CallSiteLinker.site(
                handle5(),
                MethodHandles.lookup(),
                "Ù",
                type15(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteLinker.keep(48, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(idx, flags) as IntArray
        } catch (error: Throwable) {
          throw CallSiteLinker.pass(error)
        }
      }

      @JvmStatic
      private fun linkFault49(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteLinker.cells.get(49)
        if (hl == null)
          try {
            hl = CallSiteLinker.keep(
              49,
              CallSiteLinker.site(
                handle5(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteLinker.keep(49, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteLinker.pass(error)
        }
      }

      @JvmStatic
      private fun linkFault50(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteLinker.cells.get(50)
        if (hl == null)
          try {
            hl = CallSiteLinker.keep(
              50,
              CallSiteLinker.site(
                handle5(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteLinker.keep(50, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteLinker.pass(error)
        }
      }

      @JvmStatic
      private fun linkFault51(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteLinker.cells.get(51)
        if (hl == null)
          try {
            hl = CallSiteLinker.keep(
              51,
              CallSiteLinker.site(
                handle5(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteLinker.keep(51, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteLinker.pass(error)
        }
      }

      @JvmStatic
      private fun linkFault52(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteLinker.cells.get(52)
        if (hl == null)
          try {
            hl = CallSiteLinker.keep(
              52,
              CallSiteLinker.site(
                handle5(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteLinker.keep(52, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteLinker.pass(error)
        }
      }

      @JvmStatic
      private fun linkFault53(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteLinker.cells.get(53)
        if (hl == null)
          try {
            hl = CallSiteLinker.keep(
              53,
              CallSiteLinker.site(
                handle5(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteLinker.keep(53, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteLinker.pass(error)
        }
      }

      @JvmStatic
      private fun linkFault54(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteLinker.cells.get(54)
        if (hl == null)
          try {
            hl = CallSiteLinker.keep(
              54,
              CallSiteLinker.site(
                handle5(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteLinker.keep(54, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteLinker.pass(error)
        }
      }

      @JvmStatic
      private fun linkFault55(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteLinker.cells.get(55)
        if (hl == null)
          try {
            hl = CallSiteLinker.keep(
              55,
              CallSiteLinker.site(
                handle5(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteLinker.keep(55, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteLinker.pass(error)
        }
      }

      @JvmStatic
      private fun linkFault56(obj: Any, idx: Long, flags: Long): RuntimeException {
        var hl = CallSiteLinker.cells.get(56)
        if (hl == null)
          try {
            hl = CallSiteLinker.keep(
              56,
              CallSiteLinker.site(
                handle5(),
                MethodHandles.lookup(),
                "Ù",
                type16(),
              ),
              null,
            )
          } catch (error: LinkageError) {
            hl = CallSiteLinker.keep(56, null, error)
          }
        try {
          return (hl.get() as CallSite).target.invokeExact(obj, idx, flags) as RuntimeException
        } catch (error: Throwable) {
          throw CallSiteLinker.pass(error)
        }
      }
    }
  }

  /**
   * newDocumentMediaType has no default, so input must contain the key even when its value is
   * null. A missing key fails decoding.
   */
  @Serializable
  @SerialName("DocumentProfileChanged")
  data class DocumentProfileChanged(
    val documentId: CodeInsightDocumentId,
    val newDocumentLocation: DocumentLocation,
    val newDocumentMediaType: MediaType?,
  ) : CodeInsightEvent()
}
