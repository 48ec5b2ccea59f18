/*
 * Counts PSI modifications and exposes the count as a flow. After subscribe registers on the
 * application message bus, each PSI change increments an atomic counter and publishes the new
 * value.
 */
package fleet.backend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.util.PsiModificationTracker
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object FleetPsiModificationListener {
  private var version = AtomicLong()

  private val psiModificationStateFlow = MutableStateFlow(version.get())

  val psiModificationCounter: SharedFlow<Long> = psiModificationStateFlow.asSharedFlow()

  /**
   * Each call opens another bus connection with its own listener, so every extra call adds one
   * more increment per change.
   */
  fun subscribe() {
    ApplicationManager.getApplication().messageBus.connect().subscribe(PsiModificationTracker.TOPIC, PsiModificationTracker.Listener(::onPsiModified))
  }

  private fun onPsiModified() {
    psiModificationStateFlow.value = version.incrementAndGet()
  }
}
