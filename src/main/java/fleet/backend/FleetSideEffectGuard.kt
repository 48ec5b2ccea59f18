/*
 * Runs a computation under SideEffectGuard with only INVOKE_LATER allowed, so any other guarded
 * side effect inside it is refused.
 */
package fleet.backend

import com.intellij.model.SideEffectGuard
import java.util.EnumSet

internal object FleetSideEffectGuard {
  private val allowedSideEffects = EnumSet.of(
    SideEffectGuard.EffectType.INVOKE_LATER
  )

  fun <T> withSideEffectsProhibited(f: () -> T): T =
    SideEffectGuard.computeWithAllowedSideEffects(allowedSideEffects) {
      f()
    }
}
