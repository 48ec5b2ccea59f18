// Stands in for the IDE platform: the tree of disposables; disposing a parent disposes its children first, the last registered first.
package com.intellij.openapi.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed: MutableSet<Disposable> = Collections.newSetFromMap(WeakHashMap())

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    val parentGone = synchronized(this) {
      parents.remove(child)?.let { children[it]?.remove(child) }
      if (parent in disposed) true
      else {
        children.getOrPut(parent) { ArrayList() }.add(child)
        parents[child] = parent
        false
      }
    }
    // Registering a child under a parent that is already disposed disposes the child at once here;
    // the platform's Disposer throws instead.
    if (parentGone) dispose(child)
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    for (child in kids.asReversed()) dispose(child)
    try {
      disposable.dispose()
    }
    catch (e: Throwable) {
      Logger.getInstance(Disposer::class.java).error("Cannot dispose $disposable", e)
    }
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  @JvmOverloads
  fun newDisposable(debugName: String = "newDisposable"): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic
  fun newDisposable(parentDisposable: Disposable, debugName: String): Disposable =
    newDisposable(debugName).also { register(parentDisposable, it) }

  @JvmStatic
  fun newCheckedDisposable(): CheckedDisposable = object : CheckedDisposable {
    override val isDisposed: Boolean get() = isDisposed(this)
    override fun dispose() {}
  }
}
