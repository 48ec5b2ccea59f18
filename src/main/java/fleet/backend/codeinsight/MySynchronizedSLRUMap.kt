/*
 * Wraps an SLRU map sized 1000 and 1000 so that its get and put calls serialize on one lock.
 */
package fleet.backend.codeinsight

import com.intellij.util.ObjectUtils
import com.intellij.util.containers.SLRUMap

internal class MySynchronizedSLRUMap<K, V : Any> : SLRUMap<K, V>(1000, 1000) {
  private val lock = ObjectUtils.sentinel("slru sync")

  override fun get(key: K): V? = synchronized(lock) { super.get(key) }

  override fun put(key: K, value: V) = synchronized(lock) { super.put(key, value) }
}
