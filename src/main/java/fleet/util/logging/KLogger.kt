/*
 * Logging front end: `KLoggers.factory` turns a logger name into a `BaseLogger`, `KLogger` wraps
 * that backend, and by default `JulLogger` forwards each level to java.util.logging. `KLogger`'s
 * lambda overloads are inline and ask the backend whether the level is enabled before building the
 * message. Its String overloads forward at once and leave filtering to the backend. Each `KLogger`
 * keeps the backend it was built with, so changing the factory only affects loggers created
 * afterwards.
 */
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

/**
 * The logging backend behind a [KLogger]: one named logger of some logging system.
 */
interface BaseLogger {
  fun isTraceEnabled(): Boolean
  fun isDebugEnabled(): Boolean
  fun isInfoEnabled(): Boolean
  fun isWarnEnabled(): Boolean
  fun isErrorEnabled(): Boolean
  fun trace(message: Any?)
  fun trace(t: Throwable?, message: Any?)
  fun debug(message: Any?)
  fun debug(t: Throwable?, message: Any?)
  fun info(message: Any?)
  fun info(t: Throwable?, message: Any?)
  fun warn(message: Any?)
  fun warn(t: Throwable?, message: Any?)
  fun error(message: Any?)
  fun error(t: Throwable?, message: Any?)
}

/**
 * [BaseLogger] over java.util.logging, the default until a host installs its own factory.
 */
class JulLogger(private val logger: Logger) : BaseLogger {
  /**
   * Levels map as trace to FINEST, debug to FINE, info to INFO, warn to WARNING and error to
   * SEVERE. Since SEVERE is the highest ordinary JUL level, `isErrorEnabled` is false only when
   * the logger's level is OFF.
   */
  override fun isTraceEnabled(): Boolean = logger.isLoggable(Level.FINEST)
  override fun isDebugEnabled(): Boolean = logger.isLoggable(Level.FINE)
  override fun isInfoEnabled(): Boolean = logger.isLoggable(Level.INFO)
  override fun isWarnEnabled(): Boolean = logger.isLoggable(Level.WARNING)
  override fun isErrorEnabled(): Boolean = logger.isLoggable(Level.SEVERE)
  /**
   * A null message is logged as the text "null", because `toString` on a nullable receiver returns
   * that string.
   */
  override fun trace(message: Any?) = logger.log(Level.FINEST, message.toString())
  override fun trace(t: Throwable?, message: Any?) = logger.log(Level.FINEST, message.toString(), t)
  override fun debug(message: Any?) = logger.log(Level.FINE, message.toString())
  override fun debug(t: Throwable?, message: Any?) = logger.log(Level.FINE, message.toString(), t)
  override fun info(message: Any?) = logger.log(Level.INFO, message.toString())
  override fun info(t: Throwable?, message: Any?) = logger.log(Level.INFO, message.toString(), t)
  override fun warn(message: Any?) = logger.log(Level.WARNING, message.toString())
  override fun warn(t: Throwable?, message: Any?) = logger.log(Level.WARNING, message.toString(), t)
  override fun error(message: Any?) = logger.log(Level.SEVERE, message.toString())
  override fun error(t: Throwable?, message: Any?) = logger.log(Level.SEVERE, message.toString(), t)
}

/**
 * The logger the code writes to; messages given as lambdas are only computed when their level is enabled.
 */
class KLogger(val base: BaseLogger) {
  val isTraceEnabled: Boolean get() = base.isTraceEnabled()
  val isDebugEnabled: Boolean get() = base.isDebugEnabled()
  val isInfoEnabled: Boolean get() = base.isInfoEnabled()
  val isWarnEnabled: Boolean get() = base.isWarnEnabled()
  val isErrorEnabled: Boolean get() = base.isErrorEnabled()

  fun trace(message: String) = base.trace(message)
  fun trace(t: Throwable, message: String) = base.trace(t, message)
  /**
   * The lambda runs only after the level check, so a disabled trace costs one backend call and no
   * string building.
   */
  inline fun trace(message: () -> Any?) { if (isTraceEnabled) base.trace(message()) }
  inline fun trace(t: Throwable, message: () -> Any?) { if (isTraceEnabled) base.trace(t, message()) }

  fun debug(message: String) = base.debug(message)
  fun debug(t: Throwable, message: String) = base.debug(t, message)
  inline fun debug(message: () -> Any?) { if (isDebugEnabled) base.debug(message()) }
  inline fun debug(t: Throwable, message: () -> Any?) { if (isDebugEnabled) base.debug(t, message()) }

  fun info(message: String) = base.info(message)
  fun info(t: Throwable, message: String) = base.info(t, message)
  inline fun info(message: () -> Any?) { if (isInfoEnabled) base.info(message()) }
  inline fun info(t: Throwable, message: () -> Any?) { if (isInfoEnabled) base.info(t, message()) }

  fun warn(message: String) = base.warn(message)
  fun warn(t: Throwable, message: String) = base.warn(t, message)
  inline fun warn(message: () -> Any?) { if (isWarnEnabled) base.warn(message()) }
  inline fun warn(t: Throwable, message: () -> Any?) { if (isWarnEnabled) base.warn(t, message()) }

  fun error(message: String) = base.error(message)
  fun error(t: Throwable, message: String) = base.error(t, message)
  inline fun error(message: () -> Any?) { if (isErrorEnabled) base.error(message()) }
  inline fun error(t: Throwable, message: () -> Any?) { if (isErrorEnabled) base.error(t, message()) }

  /**
   * Behaves exactly like the lambda `error` overload, which already checks `isErrorEnabled`.
   */
  inline fun errorIfEnabled(message: () -> Any?) = error(message)
  inline fun errorIfEnabled(t: Throwable, message: () -> Any?) = error(t, message)
}

/**
 * Creates [KLogger]s by name; a host sets [factory] to route them into its own logging.
 */
object KLoggers {
  /**
   * Volatile so that a factory installed on one thread is used by loggers created on other
   * threads.
   */
  @Volatile
  var factory: (String) -> BaseLogger = { name -> JulLogger(Logger.getLogger(name)) }

  /**
   * Each call asks the factory again and wraps the result in a new `KLogger`; nothing is cached
   * here.
   */
  fun logger(name: String): KLogger = KLogger(factory(name))
  /**
   * Names the logger after the JVM class name, so a nested class gives a name such as
   * `pkg.Outer$Inner`.
   */
  fun logger(owner: KClass<*>): KLogger = logger(owner.java.name)
  fun logger(name: () -> String): KLogger = logger(name())
  inline fun <reified T : Any> logger(): KLogger = logger(T::class)
}

/**
 * Top-level shorthand with the same result as `KLoggers.logger<T>()`.
 */
inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)
