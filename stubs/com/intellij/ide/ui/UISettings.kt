// Stand-in for the host platform's UI settings: which toolbars show, and the listeners told of a change.
package com.intellij.ide.ui

import com.intellij.openapi.project.ProjectLocator

interface UISettingsListener {
  fun uiSettingsChanged(uiSettings: UISettings)
}

class UISettings {
  var showMainToolbar = true
  var showNavigationBar = true
  var showNewMainToolbar = true

  /** Tells the open projects' settings listeners. */
  fun fireUISettingsChanged() {
    ProjectLocator.openProjects.forEach { it.messageBus.syncPublisher(TOPIC).uiSettingsChanged(this) }
  }

  companion object {
    @JvmField val TOPIC = com.intellij.util.messages.Topic.create("UI settings", UISettingsListener::class.java)
    private val instance = UISettings()
    @JvmStatic fun getInstance() = instance
  }
}

class ToolbarSettings {
  var isVisible = true

  companion object {
    private val instance = ToolbarSettings()
    @JvmStatic fun getInstance() = instance
  }
}
