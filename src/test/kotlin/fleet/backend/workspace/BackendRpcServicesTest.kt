/*
 * Registers a lazily built topology endpoint service for a lifetime. It checks that resolving
 * builds the service once, that the endpoint publishes it under its qualified name, and that
 * ending the lifetime removes it.
 */
package fleet.backend.workspace

import fleet.api.HostId
import fleet.api.topology.ExternalProvider
import fleet.api.topology.TopologyEndpointApi
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class BackendRpcServicesTest {
  @Test
  fun `a service is built once on first resolve, published by the topology endpoint, and dropped with its lifetime`() = runBlocking {
    val lifetime = LifetimeSource()
    val endpoint = IntellijTopologyEndpoint(UID.random(), UID.random(), HostId(UID.random()), "intellij")
    var built = 0
    // The factory counts its calls, so the test can see when the service is built and how often.
    BackendRpcServices.addServices(lifetime, mapOf(TopologyEndpointApi::class to { built++; TopologyEndpointHandler(endpoint) }))
    val name = TopologyEndpointApi::class.qualifiedName!!
    assertEquals(0, built)

    val first = BackendRpcServices.resolve(name)!!
    assertSame(first.instance, BackendRpcServices.resolve(name)!!.instance)
    assertEquals(1, built)

    // The endpoint must be given the registered names before a subscriber sees them among its
    // apis.
    endpoint.update(BackendRpcServices.serviceNames())
    val provider: ExternalProvider = (first.instance as TopologyEndpointApi).subscribe().first()
    assertEquals(endpoint.route, provider.description.uid)
    assertEquals(true, name in provider.apis.apis)

    lifetime.terminate()
    // Once the lifetime ends, the name no longer resolves.
    assertNull(BackendRpcServices.resolve(name))
  }
}
