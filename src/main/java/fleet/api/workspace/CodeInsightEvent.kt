package fleet.api.workspace

import andel.operation.Operation
import fleet.util.UID
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed class CodeInsightEvent {
  public companion object {
    private var CACHED_INDICES: IntArray? = null
  }

  @Serializable
  @SerialName(value = "DocumentCreated")
  public class DocumentOpened() : CodeInsightEvent() {
    public companion object {
      // Each helper links its own call-site cell once through the shared bootstrap
      // and then passes the exception with its two keys through the linked target.
      private fun exceptionSiteAt4(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        // Each helper reads its own cell index, 4 through 9. Reusing an index would make two
        // helpers share one linked site.
        var linked = CallSiteLinker.cells.get(4)
        if (linked == null) {
          linked = try {
            CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteLinker.keep(4, null, error)
          }
        }
        try {
          // invokeExact needs the call's static type to match exceptionSiteType exactly: an Any?
          // and two Longs in, with the result cast to RuntimeException. Any other argument or
          // result type raises WrongMethodTypeException.
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          // Every Throwable from the target, checked or not, goes through pass before it leaves
          // the helper.
          throw CallSiteLinker.pass(thrown)
        }
      }

      /**
       * All six helpers share this type. Changing it means changing every invokeExact call and
       * cast to match.
       */
      private fun exceptionSiteType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
        return MethodType.methodType(RuntimeException::class.java, parameters)
      }

      private fun exceptionSiteAt5(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        var linked = CallSiteLinker.cells.get(5)
        if (linked == null) {
          linked = try {
            CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteLinker.keep(5, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          throw CallSiteLinker.pass(thrown)
        }
      }

      private fun exceptionSiteAt6(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        var linked = CallSiteLinker.cells.get(6)
        if (linked == null) {
          linked = try {
            CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteLinker.keep(6, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          throw CallSiteLinker.pass(thrown)
        }
      }

      private fun exceptionSiteAt7(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        var linked = CallSiteLinker.cells.get(7)
        if (linked == null) {
          linked = try {
            CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteLinker.keep(7, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          throw CallSiteLinker.pass(thrown)
        }
      }

      private fun exceptionSiteAt8(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        var linked = CallSiteLinker.cells.get(8)
        if (linked == null) {
          linked = try {
            CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteLinker.keep(8, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          throw CallSiteLinker.pass(thrown)
        }
      }

      private fun exceptionSiteAt9(
        p0: Any?,
        p1: Long,
        p2: Long,
      ): RuntimeException {
        var linked = CallSiteLinker.cells.get(9)
        if (linked == null) {
          linked = try {
            CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
          } catch (error: LinkageError) {
            CallSiteLinker.keep(9, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
        } catch (thrown: Throwable) {
          throw CallSiteLinker.pass(thrown)
        }
      }
    }
  }

  /**
   * lastEditId may be null. As a data class, equality and hashCode cover all four fields,
   * including the operation.
   */
  @Serializable
  @SerialName(value = "DocumentChanged")
  public data class DocumentChanged(
    public val documentId: CodeInsightDocumentId,
    public val timestamp: Long,
    public val operation: Operation,
    public val lastEditId: UID?,
  ) : CodeInsightEvent()
}
