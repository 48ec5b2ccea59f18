// Stands in for the IDE platform: a map that keeps the entries used most: new entries enter a probation part, entries read
// again move to a protected part, and each part drops its least recently used entries beyond its size.
package com.intellij.util.containers

open class SLRUMap<K, V : Any>(private val protectedQueueSize: Int, private val probationalQueueSize: Int) {
  private val protected = LinkedHashMap<K, V>(16, 0.75f, true)
  private val probational = LinkedHashMap<K, V>(16, 0.75f, true)

  open fun get(key: K): V? {
    protected[key]?.let { return it }
    val value = probational.remove(key) ?: return null
    putProtected(key, value)
    return value
  }

  open fun put(key: K, value: V) {
    if (protected.containsKey(key)) {
      protected[key] = value
      return
    }
    probational[key] = value
    if (probational.size > probationalQueueSize) probational.remove(probational.keys.first())
  }

  private fun putProtected(key: K, value: V) {
    protected[key] = value
    if (protected.size > protectedQueueSize) {
      val eldest = protected.keys.first()
      put(eldest, protected.remove(eldest)!!)
    }
  }
}
