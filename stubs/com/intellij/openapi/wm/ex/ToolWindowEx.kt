// Stand-in for the host platform's tool-window extras: the decorator and the tool-window manager topic.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.util.messages.Topic
import javax.swing.JComponent

interface ToolWindowEx {
  val decorator: JComponent
}

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}

  companion object {
    @JvmField val TOPIC = Topic.create("tool windows", ToolWindowManagerListener::class.java)
  }
}
