// Stand-in for the host platform's tab strips: editor tabs with a one-pixel border.
package com.intellij.ui.tabs.impl

import javax.swing.JPanel

open class JBTabsImpl : JPanel() {
  val borderThickness: Int get() = 1
}

class JBEditorTabs : JBTabsImpl()
