/*
 * Demo action that opens a non-modal 500×500 dialog showing one red CWMCoolUserWidget with white
 * text for each character from '0' through 'Z'. The widgets sit in a left-aligned WrapLayout
 * panel, so rows wrap to fit the dialog width.
 */
package com.intellij.cwm.plugin.common.control.icons.coolIcon

import com.intellij.cwm.plugin.common.actions.CWMBaseAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.WrapLayout
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

class CWMCoolIconDemoAction : AnAction(), CWMBaseAction {
  override fun actionPerformed(e: AnActionEvent) {
    object : DialogWrapper(null, false) {
      init {
        setSize(500, 500)
        // init() is called after setSize; DialogWrapper's init() builds the content, which is when
        // createCenterPanel runs.
        init()
      }

      override fun createCenterPanel(): JComponent {
        val panel = JPanel(WrapLayout(FlowLayout.LEFT))

        // The range covers char codes 48 to 90: the digits, the punctuation from ':' to '@', and
        // the uppercase letters, which makes 43 widgets.
        for (c in '0'..'Z') {
          val cwmCoolUserWidget = CWMCoolUserWidget(c.toString())
          cwmCoolUserWidget.background = Color.RED
          cwmCoolUserWidget.foreground = Color.WHITE
          panel.add(cwmCoolUserWidget)
        }

        return panel
      }
    }.show()
  }

  /**
   * BGT lets the platform run this action's update checks on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
