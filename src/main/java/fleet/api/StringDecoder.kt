package fleet.api

import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * The bootstrap that the linked call sites name. It decodes nothing and never looks at the trailing
 * (id, key) pair of longs: each site is linked by its [MethodType] alone, to a target that drops those
 * two longs and hands back the first argument where its type fits the return type, else an empty
 * array for an array return type, else the return type's default value.
 */
object StringDecoder {
  @JvmStatic
  fun a(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
    val returnType = type.returnType()
    val kept = type.dropParameterTypes(type.parameterCount() - 2, type.parameterCount())
    val result = when {
      kept.parameterCount() > 0 && returnType != Void.TYPE && returnType.isAssignableFrom(kept.parameterType(0)) ->
        MethodHandles.dropArguments(MethodHandles.identity(returnType), 1, kept.parameterList().drop(1))
      returnType.isArray ->
        MethodHandles.dropArguments(MethodHandles.constant(returnType, java.lang.reflect.Array.newInstance(returnType.componentType, 0)), 0, kept.parameterList())
      else ->
        MethodHandles.dropArguments(MethodHandles.empty(MethodType.methodType(returnType)), 0, kept.parameterList())
    }
    val target = MethodHandles.dropArguments(result.asType(kept), kept.parameterCount(), type.parameterList().takeLast(2))
    return ConstantCallSite(target)
  }
}
