// Stand-in for the host platform's tool-window contents: tabs of a tool window and the manager that holds them.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, var displayName: String?, val isLockable: Boolean) {
  var isCloseable: Boolean = true
  var manager: ContentManager? = null
    internal set
}

open class ContentFactory {
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content =
    Content(component, displayName, isLockable)

  companion object {
    private val instance = ContentFactory()
    @JvmStatic fun getInstance(): ContentFactory = instance
  }
}

/** The tabs of one tool window; [listeners] hear (previous, new) on every selection change. */
open class ContentManager {
  private val list = mutableListOf<Content>()
  var selectedContent: Content? = null
    private set
  val listeners = mutableListOf<(Content?, Content?) -> Unit>()
  /** Hear contents being added or removed. */
  val contentListeners = mutableListOf<() -> Unit>()

  val contents: Array<Content> get() = synchronized(list) { list.toTypedArray() }
  val contentCount: Int get() = synchronized(list) { list.size }

  fun getFactory(): ContentFactory = ContentFactory.getInstance()

  fun addContent(content: Content) {
    synchronized(list) { list += content }
    content.manager = this
    contentListeners.toList().forEach { it() }
    if (selectedContent == null) setSelectedContent(content)
  }

  /**
   * The dispose flag is ignored here, while the platform disposes a removed content when it is
   * true.
   */
  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val removed = synchronized(list) { list.remove(content) }
    if (removed) contentListeners.toList().forEach { it() }
    if (removed && selectedContent === content) setSelectedContent(contents.firstOrNull())
    return removed
  }

  fun setSelectedContent(content: Content?) = setSelectedContent(content, false, false)

  /**
   * The focus flags are ignored here, while the platform moves focus to the selected content when
   * asked.
   */
  fun setSelectedContent(content: Content?, requestFocus: Boolean, forcedFocus: Boolean) {
    val previous = selectedContent
    if (previous === content) return
    selectedContent = content
    listeners.toList().forEach { it(previous, content) }
  }

  fun findContent(displayName: String): Content? = contents.find { it.displayName == displayName }
}
