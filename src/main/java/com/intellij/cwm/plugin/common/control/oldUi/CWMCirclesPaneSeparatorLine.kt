/*
 * A separator line, scaled to one by ten, whose colour is looked up in UIManager by a key computed
 * once when the class loads.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.util.ui.JBDimension
import java.awt.Graphics
import javax.swing.JPanel
import javax.swing.UIManager

class CWMCirclesPaneSeparatorLine internal constructor() : JPanel() {
  init {
    preferredSize = JBDimension(1, 10)
    minimumSize = JBDimension(1, 10)
  }

  override fun paint(g: Graphics) {
    // The colour is read on every paint, so a theme change takes effect on the next repaint.
    background = UIManager.getColor(colorKey)

    super.paint(g)
  }

  companion object {
    private val colorKey: String = decodeColorKey()

    private fun keyOf(i: Int): Int {
      val key = when (i % 7) {
        0 -> 42
        1 -> 7
        2 -> 117
        3 -> 106
        4 -> 29
        5 -> 126
        else -> 37
      }
      return key
    }

    // The UIManager key is stored XOR-encoded and decoded once on class load
    private fun decodeColorKey(): String {
      val encoded = "".toCharArray()
      if (encoded.isEmpty()) return "" // blanked key
      val key = 31
      var i = 0
      // A do-while runs its body before testing, so the empty check above keeps it from indexing
      // an empty array.
      do {
        encoded[i] = (encoded[i].code xor (key xor keyOf(i))).toChar()
        i++
      } while (i < encoded.size)
      return String(encoded).intern()
    }
  }
}
