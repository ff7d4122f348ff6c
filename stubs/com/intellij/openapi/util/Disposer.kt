// Stand-in for the IntelliJ Platform: Disposer, a parent/child tree of Disposables
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val lock = Any()
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun newDisposable(): Disposable = newDisposable("newDisposable")

  @JvmStatic
  fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic
  fun newDisposable(parent: Disposable, debugName: String = "newDisposable"): Disposable =
    newDisposable(debugName).also { register(parent, it) }

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    val disposeNow = synchronized(lock) {
      // When the parent is already disposed, register disposes the child at once in this stub,
      // while the platform's Disposer.register throws IncorrectOperationException.
      if (parent in disposed) true
      else {
        parents.remove(child)?.let { children[it]?.remove(child) }
        children.getOrPut(parent) { ArrayList() }.add(child)
        parents[child] = parent
        false
      }
    }
    if (disposeNow) dispose(child)
  }

  @JvmStatic
  fun register(parent: Disposable, child: () -> Unit) = register(parent, Disposable(child))

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(lock) { disposable in disposed }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    if (disposable is Disposable.Parent) disposable.beforeTreeDispose()
    val kids = synchronized(lock) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty().reversed()
    }
    for (kid in kids) {
      synchronized(lock) { parents.remove(kid) }
      dispose(kid)
    }
    try {
      disposable.dispose()
    }
    catch (e: Throwable) {
      Logger.getInstance(Disposer::class.java).error(e)
    }
  }
}
