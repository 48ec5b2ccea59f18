// Stands in for the IDE platform: the container of services, declared listeners and a message bus that the application and each
// project are. A service is the implementation that plugin.xml names for the requested class (the last
// registration wins, so an override replaces the default), else the class itself when it can be created
// (a light service); it is created once, on first request.
package com.intellij.openapi.components

import com.intellij.configurationStore.ComponentStore
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class ComponentManager(parentBus: MessageBus?, private val registrations: Registrations) : UserDataHolderBase(), Disposable, ComponentManagerEx {
  /** What plugin.xml registers for one kind of container: service implementations and listeners by topic. */
  class Registrations {
    val services: MutableMap<String, String> = ConcurrentHashMap()
    val listeners: MutableMap<String, MutableList<String>> = ConcurrentHashMap()

    fun addListener(topicClassName: String, className: String) {
      listeners.getOrPut(topicClassName) { CopyOnWriteArrayList() }.add(className)
    }
  }

  private val services = HashMap<Class<*>, Any>()
  private val listeners = ConcurrentHashMap<String, List<Any>>()

  val messageBus: MessageBus = MessageBus(parentBus) { topic -> declaredListeners(topic) }

  @Volatile
  var isDisposed: Boolean = false
    private set

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass] ?: createService(serviceClass)?.also {
      services[serviceClass] = it
      if (it is PersistentStateComponent<*>) ComponentStore.initialize(it)
    }
  } as T

  private fun createService(serviceClass: Class<*>): Any? {
    val implementation = registrations.services[serviceClass.name]
    if (implementation != null) return instantiate(implementation)
    if (serviceClass.isInterface || Modifier.isAbstract(serviceClass.modifiers)) return null
    return instantiate(serviceClass)
  }

  /** Creates the listeners on first use; a listener's constructor may itself publish (so no computeIfAbsent). */
  private fun declaredListeners(topic: Topic<*>): List<Any> {
    val name = topic.listenerClass.name
    listeners[name]?.let { return it }
    val created = registrations.listeners[name].orEmpty().mapNotNull { instantiate(it) }
    return listeners.putIfAbsent(name, created) ?: created
  }

  /** Creates an instance of the named class, or logs and gives null when the class is missing or fails. */
  fun instantiate(className: String): Any? {
    val cls = try {
      Class.forName(className, true, javaClass.classLoader)
    }
    catch (e: Throwable) {
      LOG.warn("Cannot load $className: $e")
      return null
    }
    return instantiate(cls)
  }

  /** A Kotlin object gives its instance; other classes are built with this container as the only argument, or none. */
  open fun instantiate(cls: Class<*>): Any? = try {
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" && Modifier.isStatic(it.modifiers) && it.type == cls }?.get(null)
    ?: cls.declaredConstructors.firstOrNull { c -> c.parameterCount == 1 && c.parameterTypes[0].isInstance(this) }
      ?.apply { isAccessible = true }?.newInstance(this)
    ?: cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  }
  catch (e: Throwable) {
    LOG.warn("Cannot create ${cls.name}", e)
    null
  }

  override fun dispose() {
    isDisposed = true
    messageBus.dispose()
    val created = synchronized(services) { services.values.toList().also { services.clear() } }
    created.filterIsInstance<Disposable>().forEach { it.dispose() }
  }

  private companion object {
    val LOG = Logger.getInstance(ComponentManager::class.java)
  }
}
