/*
 * A transparent, borderless panel that ties the control to the project of the window holding it.
 * Being added hands that project to the control and copies this panel's foreground to the circles.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.control.CWMCirclesPane
import com.intellij.cwm.plugin.common.control.CWMControl

import com.intellij.ide.impl.ProjectUtil
import com.intellij.util.ui.JBUI
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

internal class CWMControlPanel(private val control: CWMControl, layout: MigLayout) : JPanel(layout) {
  init {
    isOpaque = false
    border = JBUI.Borders.empty()
  }

  override fun addNotify() {
    super.addNotify()

    val project = ProjectUtil.getProjectForComponent(this)
    control.updateProject(project)
    control.circles.view.foreground = foreground
  }

  override fun removeNotify() {
    // The project is cleared before the superclass call, while the panel is still in the
    // hierarchy.
    control.updateProject(null)
    super.removeNotify()
  }
}
