/*
 * Application-level state persisted in fleet.xml with roaming disabled, holding a backend id and
 * an imaginary host id. getState returns the instance itself, so the serializer reads these fields
 * directly.
 */
package fleet.backend

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.ThreeState
import com.intellij.util.xmlb.XmlSerializerUtil
import fleet.util.UID

@State(
  name = "FleetBackendState",
  storages = [Storage(value = "fleet.xml", roamingType = RoamingType.DISABLED, useSaveThreshold = ThreeState.NO)],
)
@Service(Service.Level.APP)
class FleetBackendPersistentState : PersistentStateComponent<FleetBackendPersistentState> {
  var backendId: String = UID.random().toString()

  /**
   * Starts equal to backendId, so a fresh instance has matching ids.
   */
  var backendImaginaryHostId: String = this.backendId

  override fun getState(): FleetBackendPersistentState =
    this

  override fun loadState(state: FleetBackendPersistentState) {
    XmlSerializerUtil.copyBean(state, this)
    // After loading, backendId is overwritten with the loaded backendImaginaryHostId, so both
    // fields end up holding the same value.
    this.backendId = this.backendImaginaryHostId
  }
}
