/*
 * Adapts the BaseLogger interface to a wrapped IntelliJ Logger, forwarding each call to the same
 * level. Most calls first turn the message into text with messageText and pass any throwable along
 * with it.
 */
package fleet.backend.logging

import com.intellij.openapi.diagnostic.Logger
import fleet.util.logging.BaseLogger

/**
 * [BaseLogger] that writes to an IntelliJ [Logger].
 */
class IjLogger(private val logger: Logger) : BaseLogger {
    override fun isTraceEnabled(): Boolean = logger.isTraceEnabled

    override fun isDebugEnabled(): Boolean = logger.isDebugEnabled

    /**
     * Info, warn and error always report enabled, whatever the wrapped logger is set to; only
     * trace and debug ask the wrapped logger.
     */
    override fun isInfoEnabled(): Boolean = true

    override fun isWarnEnabled(): Boolean = true

    override fun isErrorEnabled(): Boolean = true

    override fun trace(message: Any?) {
        logger.trace(messageText(message))
    }

    /**
     * Logs the message and the throwable as two separate trace calls, and skips the second when t
     * is null.
     */
    override fun trace(t: Throwable?, message: Any?) {
        logger.trace(messageText(message))
        if (null != t) {
            logger.trace(t)
        }
    }

    override fun debug(message: Any?) {
        logger.debug(messageText(message))
    }

    override fun debug(t: Throwable?, message: Any?) {
        logger.debug(messageText(message), t)
    }

    override fun info(message: Any?) {
        logger.info(messageText(message))
    }

    override fun info(t: Throwable?, message: Any?) {
        logger.info(messageText(message), t)
    }

    override fun warn(message: Any?) {
        logger.warn(messageText(message))
    }

    override fun warn(t: Throwable?, message: Any?) {
        logger.warn(messageText(message), t)
    }

    override fun error(message: Any?) {
        logger.error(message)
    }

    override fun error(t: Throwable?, message: Any?) {
        logger.error(messageText(message), t)
    }

    /**
     * A null message becomes the text "null", and anything else uses toString, so messageText(42)
     * gives "42".
     */
    private fun messageText(message: Any?) =
        if (null == message) {
            "null"
        } else {
            message.toString()
        }
}
