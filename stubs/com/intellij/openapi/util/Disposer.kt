// Stand-in for the host platform's Disposer: a parent/child tree of disposables.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val parents = HashMap<Disposable, Disposable>()

  /** Registers [child] under [parent]; registering it again moves it to the new parent. */
  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    parents.put(child, parent)?.let { children[it]?.remove(child) }
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  fun newDisposable(): Disposable = Disposable { }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty().toList()
    }
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
