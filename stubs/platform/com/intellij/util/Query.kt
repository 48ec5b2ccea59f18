// Stands in for the IDE platform: a lazily run search: its results go to a processor until it stops them.
package com.intellij.util

interface Query<Result> : Iterable<Result> {
  fun forEach(consumer: Processor<in Result>): Boolean

  fun findAll(): Collection<Result> = mutableListOf<Result>().also { all -> forEach(Processor { all.add(it) }) }

  fun findFirst(): Result? {
    var first: Result? = null
    forEach(Processor { first = it; false })
    return first
  }

  override fun iterator(): Iterator<Result> = findAll().iterator()
}

abstract class AbstractQuery<Result> : Query<Result> {
  protected abstract fun processResults(consumer: Processor<in Result>): Boolean

  override fun forEach(consumer: Processor<in Result>): Boolean = processResults(consumer)
}

/** A query over [queries] one after another. */
class MergeQuery<T>(private val queries: List<Query<out T>>) : AbstractQuery<T>() {
  override fun processResults(consumer: Processor<in T>): Boolean = queries.all { query -> query.forEach(Processor { consumer.process(it) }) }
}

object CommonProcessors {
  /** Hands each distinct value once to [delegate]. */
  open class UniqueProcessor<T>(private val delegate: Processor<in T>) : Processor<T> {
    private val seen = HashSet<T>()

    override fun process(t: T): Boolean = synchronized(seen) { !seen.add(t) } || delegate.process(t)
  }
}
