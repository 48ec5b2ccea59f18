/*
 * Returns a logger looked up by the name that TcpProxyLoggerName supplies.
 */
package fleet.net

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object TcpProxyLoggerFactory : Function0<KLogger> {
    override fun invoke(): KLogger {
        return KLoggers.logger(TcpProxyLoggerName)
    }
}
