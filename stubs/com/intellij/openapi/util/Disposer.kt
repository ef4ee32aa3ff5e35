// Host stand-in: the IDE platform's Disposer, a tree of disposables where disposing a parent
// disposes its children first, last registered first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  fun register(parent: Disposable, child: Disposable) {
    // Throws IllegalStateException; the platform throws IncorrectOperationException for a disposed
    // parent.
    check(tryRegister(parent, child)) { "Parent $parent is already disposed" }
  }

  /** False when [parent] is already disposed. */
  @Synchronized
  fun tryRegister(parent: Disposable, child: Disposable): Boolean {
    if (parent in disposed) return false
    parents.remove(child)?.let { children[it]?.remove(child) }
    children.getOrPut(parent) { mutableListOf() }.add(child)
    parents[child] = parent
    return true
  }

  @Synchronized
  fun isDisposed(disposable: Disposable): Boolean = disposable in disposed

  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
