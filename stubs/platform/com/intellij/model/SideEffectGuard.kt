// Stands in for the IDE platform: the guard of side effects; a computation runs with only the allowed kinds of side effect permitted.
package com.intellij.model

import java.util.EnumSet

object SideEffectGuard {
  enum class EffectType { INVOKE_LATER, EXEC, PROJECT_MODEL, SETTINGS }

  class SideEffectNotAllowedException(val effectType: EffectType) : RuntimeException("Side effect not allowed: $effectType")

  private val allowed = ThreadLocal.withInitial<EnumSet<EffectType>> { EnumSet.allOf(EffectType::class.java) }

  @JvmStatic
  fun <T> computeWithAllowedSideEffects(effects: EnumSet<EffectType>, computation: () -> T): T {
    val previous = allowed.get()
    allowed.set(effects)
    try {
      return computation()
    }
    finally {
      allowed.set(previous)
    }
  }

  /** Fails when [effect] is not allowed in the current computation. */
  @JvmStatic
  fun checkSideEffectAllowed(effect: EffectType) {
    if (effect !in allowed.get()) throw SideEffectNotAllowedException(effect)
  }
}
