// Stands in for the IDE platform: the platform's logger, writing through java.util.logging (debug and trace are off unless that level is set).
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = log.isLoggable(Level.FINER)

  val isDebugEnabled: Boolean get() = log.isLoggable(Level.FINE)

  fun trace(message: String?) = log.log(Level.FINER, message)

  fun trace(t: Throwable?) = log.log(Level.FINER, t?.message, t)

  @JvmOverloads
  fun debug(message: String?, t: Throwable? = null) = log.log(Level.FINE, message, t)

  @JvmOverloads
  fun info(message: String?, t: Throwable? = null) = log.log(Level.INFO, message, t)

  @JvmOverloads
  fun warn(message: String?, t: Throwable? = null) = log.log(Level.WARNING, message, t)

  fun warn(t: Throwable) = log.log(Level.WARNING, t.message, t)

  /**
   * An error is only written here as a SEVERE record; the IDE platform's logger also collects
   * logged errors and reports them to the user.
   */
  fun error(message: Any?) = log.log(Level.SEVERE, message.toString())

  fun error(t: Throwable) = log.log(Level.SEVERE, t.message, t)

  fun error(message: String?, t: Throwable?) = log.log(Level.SEVERE, message, t)

  fun setLevel(level: Level) {
    log.level = level
  }

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = getInstance("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
