/*
 * Supplies the fixed name for TcpProxyLoggerFactory's logger, as a no-argument function.
 */
package fleet.net

internal object TcpProxyLoggerName: Function0<String> {
    override fun invoke(): String {
        return "FSDPortRelay"
    }
}
