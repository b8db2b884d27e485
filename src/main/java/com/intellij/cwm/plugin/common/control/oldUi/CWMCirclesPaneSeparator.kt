/*
 * A thin separator panel, 1 by 10 scaled units at both preferred and minimum size, paints its
 * background with a UI defaults color whose key is decoded once when the class loads.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.util.ui.JBDimension
import java.awt.Graphics
import javax.swing.JPanel
import javax.swing.UIManager

class CWMCirclesPaneSeparator : JPanel() {
    init {
        preferredSize = JBDimension(1, 10)
        minimumSize = JBDimension(1, 10)
    }

    override fun paint(g: Graphics?) {
        // Looking the color up before each paint picks up look-and-feel changes.
        background = UIManager.getColor(BACKGROUND_COLOR_KEY)
        super.paint(g)
    }

    private companion object {
        private val BACKGROUND_COLOR_KEY: String = decode("")

        // XOR string cipher for the UI defaults key
        private fun decode(encoded: String): String {
            val chars = encoded.toCharArray()
            for (i in chars.indices) {
                val keyPart = when (i % 7) {
                    0 -> 63
                    1 -> 101
                    2 -> 122
                    3 -> 86
                    4 -> 2
                    5 -> 46
                    else -> 102
                }
                // The key part follows the index modulo 7, so index 7 reuses index 0's value of
                // 63.
                chars[i] = (chars[i].code xor (127 xor keyPart)).toChar()
            }
            return String(chars).intern()
        }
    }
}
