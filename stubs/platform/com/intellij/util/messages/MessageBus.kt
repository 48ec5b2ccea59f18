// Stands in for the IDE platform: the message bus of the application or of a project. A publisher calls, in turn, the listeners
// declared for its topic in plugin.xml, the handlers of the connections, then the buses of the projects.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class MessageBus(private val parent: MessageBus?, private val declaredListeners: (Topic<*>) -> List<Any>) {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()
  private val children = CopyOnWriteArrayList<MessageBus>()

  init {
    parent?.children?.add(this)
  }

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections.add(it) }

  fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "toString" -> "publisher of $topic"
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> publish(topic, method, args.orEmpty())
      }
    } as L

  private fun publish(topic: Topic<*>, method: Method, args: Array<out Any?>): Any? {
    for (listener in declaredListeners(topic) + connections.flatMap { it.handlers(topic) }) {
      try {
        method.invoke(listener, *args)
      }
      catch (e: InvocationTargetException) {
        if (e.cause is ProcessCanceledException) throw e.cause!!
        Logger.getInstance(MessageBus::class.java).error("$topic listener $listener failed", e.cause)
      }
    }
    // Every topic goes on to the child buses in this stub; the platform does so only for topics
    // whose broadcast direction is TO_CHILDREN, the default, and sends other topics to no further
    // bus or to the parent.
    for (child in children) child.publish(topic, method, args)
    return null
  }

  internal fun disconnected(connection: MessageBusConnection) {
    connections.remove(connection)
  }

  fun dispose() {
    parent?.children?.remove(this)
    connections.clear()
  }
}
