/*
 * A label whose font always reads as the current circle icon font.
 */
package com.intellij.cwm.plugin.common.control

import java.awt.Font
import javax.swing.JLabel

class CircleView internal constructor() : JLabel() {
  override fun getFont(): Font = CWMDrawingData.iconFont
}
