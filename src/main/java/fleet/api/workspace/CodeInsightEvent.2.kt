package fleet.api.workspace

import andel.operation.Operation
import fleet.api.StringDecoder
import fleet.util.UID
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class CodeInsightEvent {
  /**
   * The serial name, not the Kotlin class name, is written as the type discriminator. Renaming the
   * class keeps old payloads readable, but changing this string breaks them.
   */
  @Serializable
  @SerialName("DocumentChanged")
  data class DocumentChanged(
  val documentId: CodeInsightDocumentId,
  val timestamp: Long,
  val operation: Operation,
  val lastEditId: UID?,
) : CodeInsightEvent()

}

// Each helper links its call site once through the shared cell table, then invokes it.
private fun flagsFromCell17(p0: Long, p1: Long): IntArray {
    // A filled cell is reused without relinking. A failed link is stored as its error rather than
    // retried on the next call.
    val linked = CallSiteLinker.cells.get(17) ?: run {
        try {
            // Cell 17 belongs to this helper alone. The name, the bootstrap handle from cell 18
            // and the (Long, Long) -> IntArray type must stay matched to the target the bootstrap
            // produces.
            CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", intArrayType()), null)
        } catch (error: LinkageError) {
            // Only LinkageError is kept. Any other exception thrown while linking reaches the
            // caller with cell 17 left unset.
            CallSiteLinker.keep(17, null, error)
        }
    }
    // invokeExact checks the call-site type exactly. The Long arguments and the IntArray cast must
    // match intArrayType(), or the call fails with WrongMethodTypeException instead of converting.
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray
    } catch (thrown: Throwable) {
        // invokeExact is declared to throw Throwable. The result of pass is always thrown, so this
        // helper never returns normally after a failure.
        throw CallSiteLinker.pass(thrown)
    }
}

/**
 * Cell 18 holds the shared bootstrap handle. Every helper fetches it before linking its own site,
 * so one lookup serves all of them.
 */
private fun bootstrapHandle(): MethodHandle =
  (CallSiteLinker.cells.get(18) ?: run {
      try {
          // findStatic needs the exact signature from bootstrapType(). An absent or mismatched
          // method raises NoSuchMethodException.
          CallSiteLinker.keep(18, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
          // Reflective failures are checked exceptions, so they go through failure before being
          // stored. LinkageError is stored as it is.
          CallSiteLinker.keep(18, null, CallSiteLinker.failure(error))
      } catch (error: LinkageError) {
          CallSiteLinker.keep(18, null, error)
      }
  }).get() as MethodHandle

/**
 * This is the standard invokedynamic bootstrap shape: (Lookup, String, MethodType) returning
 * CallSite.
 */
private fun bootstrapType(): MethodType =
  MethodType.methodType(
      CallSite::class.java,
      arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
  )

/**
 * (long, long) -> int[]. The primitive classes keep the longs unboxed in the site type.
 */
private fun intArrayType(): MethodType =
  MethodType.methodType(
      IntArray::class.java,
      arrayOf(Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
  )

/**
 * (Object, long, long) -> RuntimeException. Any::class.java maps to Object, so p0 passes without a
 * cast.
 */
private fun exceptionSiteType(): MethodType =
  MethodType.methodType(
      RuntimeException::class.java,
      arrayOf(Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
  )

/**
 * This follows the same pattern with cell 19 and exceptionSiteType(). The exception is returned,
 * not thrown, so the caller chooses where to throw it.
 */
private fun errorFromCell19(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(19) ?: run {
        try {
            CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(19, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun errorFromCell20(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(20) ?: run {
        try {
            CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(20, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun errorFromCell21(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(21) ?: run {
        try {
            CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(21, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

/**
 * Cells 17 to 36 each belong to exactly one helper. Reusing an index would hand a helper another
 * helper's site, whose type may not match its invokeExact.
 */
private fun hashCodeFlags(p0: Long, p1: Long): IntArray {
    val linked = CallSiteLinker.cells.get(22) ?: run {
        try {
            CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", intArrayType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(22, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun hashCodeCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(23) ?: run {
        try {
            CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(23, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun hashCodeResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(24) ?: run {
        try {
            CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(24, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun equalsFlags(p0: Long, p1: Long): IntArray {
    val linked = CallSiteLinker.cells.get(25) ?: run {
        try {
            CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", intArrayType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(25, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun identityCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(26) ?: run {
        try {
            CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(26, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun identityResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(27) ?: run {
        try {
            CallSiteLinker.keep(27, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(27, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun typeCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(28) ?: run {
        try {
            CallSiteLinker.keep(28, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(28, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun typeResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(29) ?: run {
        try {
            CallSiteLinker.keep(29, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(29, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun documentIdCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(30) ?: run {
        try {
            CallSiteLinker.keep(30, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(30, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun documentIdResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(31) ?: run {
        try {
            CallSiteLinker.keep(31, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(31, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun timestampCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(32) ?: run {
        try {
            CallSiteLinker.keep(32, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(32, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun timestampResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(33) ?: run {
        try {
            CallSiteLinker.keep(33, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(33, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun operationCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(34) ?: run {
        try {
            CallSiteLinker.keep(34, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(34, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun operationResultError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(35) ?: run {
        try {
            CallSiteLinker.keep(35, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(35, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

private fun lastEditIdCheckError(p0: Any?, p1: Long, p2: Long): RuntimeException {
    val linked = CallSiteLinker.cells.get(36) ?: run {
        try {
            CallSiteLinker.keep(36, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(36, null, error)
        }
    }
    return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}
