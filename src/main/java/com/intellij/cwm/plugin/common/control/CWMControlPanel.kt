/*
 * A transparent, borderless toolbar panel that binds its control to the project of the IDE frame
 * it is added to and unbinds it when removed.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.openapi.wm.IdeFrame
import com.intellij.util.ui.JBUI
import net.miginfocom.swing.MigLayout
import javax.swing.JPanel
import javax.swing.SwingUtilities

class CWMControlPanel internal constructor(
  private val control: CWMControl,
  layout: MigLayout,
) : JPanel(layout) {

  init {
    isOpaque = false
    border = JBUI.Borders.empty()
  }

  override fun addNotify() {
    super.addNotify()
    // Outside an IdeFrame the project is null, and updateProject then hides the circles.
    val frame = SwingUtilities.getWindowAncestor(this) as? IdeFrame
    val project = frame?.project
    control.updateProject(project)
    control.circles.view.foreground = foreground
  }

  override fun removeNotify() {
    // The control is unbound before Swing's own removal runs.
    control.updateProject(null)
    super.removeNotify()
  }
}
