/*
 * Checks that FlowBasedBackendTopology, which reads hosts from a MutableStateFlow of host info
 * maps, resolves waitFor with a host that is published only after the wait began. It also checks
 * that waitFor returns null when no matching host arrives before its time-out in milliseconds.
 */
package fleet.backend.workspace

import fleet.api.FsdGreeting
import fleet.api.HostId
import fleet.api.Os
import fleet.util.UID
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FlowBasedBackendTopologyTest {
  @Test
  fun `waitFor returns a host that appears later, and null when none appears in time`() = runBlocking {
    val flow = MutableStateFlow<PersistentMap<HostId, FsdBackendInfo>>(persistentMapOf())
    val topology = FlowBasedBackendTopology(flow)
    val host = HostId(UID.random())
    val waiting = async { topology.waitFor(host, 5_000) }
    // Lets the async waiter start and suspend before the host is published, so the await below
    // proves that a later arrival is seen rather than one already present.
    yield()
    assertNull(topology.get(host))
    val info = FsdBackendInfo(host, FsdGreeting(UID.random(), "host", Os.Linux, true, emptyList()), emptyMap(), null)
    // PersistentMap.put returns a new map, and assigning that map to value emits the change the
    // waiter observes.
    flow.value = flow.value.put(host, info)
    assertEquals(info, waiting.await())
    assertNull(topology.waitFor(HostId(UID.random()), 50))
  }
}
