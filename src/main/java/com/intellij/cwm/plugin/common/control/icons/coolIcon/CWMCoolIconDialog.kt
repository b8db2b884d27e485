/*
 * Fills a non-modal dialog with one white-on-red CWMCoolUserWidget per character, left-aligned and
 * wrapped into rows.
 */
package com.intellij.cwm.plugin.common.control.icons.coolIcon

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.WrapLayout
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

class CWMCoolIconDialog : DialogWrapper(null, false) {
    init {
        setSize(500, 500)
        // DialogWrapper.init() builds the content, which calls createCenterPanel.
        init()
    }

    override fun createCenterPanel(): JComponent {
        val mainPanel =
            JPanel(WrapLayout(FlowLayout.LEFT))
        // The range covers 43 characters, including the punctuation ':' through '@' between digits
        // and letters.
        for (character in '0'..'Z') {
            val coolUserIcon = CWMCoolUserWidget(character.toString())
            coolUserIcon.background = Color.RED
            coolUserIcon.foreground = Color.WHITE
            mainPanel.add(coolUserIcon)
        }
        return mainPanel
    }
}
