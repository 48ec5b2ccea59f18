package fleet.rpc

/**
 * A remote API: an interface of suspend functions that a provider serves and a client calls through a proxy.
 * Its service path is the interface's qualified name.
 */
interface FleetApi
