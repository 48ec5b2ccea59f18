package fleet.api

import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * The bootstrap that the linked call sites name. It decodes nothing and never looks at the trailing
 * (id, key) pair of longs: each site is linked by its [MethodType] alone, to a target that drops those
 * two longs and hands back the first argument where it fits the return type, else an empty array for
 * an array return type, else the return type's default value.
 */
object StringDecoder {
  @JvmStatic
  fun a(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
    val returnType = type.returnType()
    val kept = type.dropParameterTypes(type.parameterCount() - 2, type.parameterCount())
    val fallback = if (returnType.isArray) {
      MethodHandles.dropArguments(MethodHandles.constant(returnType, java.lang.reflect.Array.newInstance(returnType.componentType, 0)), 0, kept.parameterList())
    }
    else {
      MethodHandles.dropArguments(MethodHandles.empty(MethodType.methodType(returnType)), 0, kept.parameterList())
    }
    val first = kept.parameterList().firstOrNull()
    val result = when {
      first == null || returnType == Void.TYPE -> fallback
      returnType.isAssignableFrom(first) -> passFirst(kept, returnType)
      // A first argument declared wider than the return type is handed back when its value fits.
      !returnType.isPrimitive && first.isAssignableFrom(returnType) ->
        MethodHandles.guardWithTest(
          MethodHandles.dropArguments(IS_INSTANCE.bindTo(returnType).asType(MethodType.methodType(Boolean::class.javaPrimitiveType, first)), 1, kept.parameterList().drop(1)),
          passFirst(kept, returnType),
          fallback)
      else -> fallback
    }
    return ConstantCallSite(MethodHandles.dropArguments(result, kept.parameterCount(), type.parameterList().takeLast(2)))
  }

  private fun passFirst(kept: MethodType, returnType: Class<*>): MethodHandle =
    MethodHandles.dropArguments(MethodHandles.identity(kept.parameterType(0)), 1, kept.parameterList().drop(1)).asType(kept.changeReturnType(returnType))

  private val IS_INSTANCE: MethodHandle =
    MethodHandles.lookup().findVirtual(Class::class.java, "isInstance", MethodType.methodType(Boolean::class.javaPrimitiveType, Any::class.java))
}
