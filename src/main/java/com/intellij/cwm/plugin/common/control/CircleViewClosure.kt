package com.intellij.cwm.plugin.common.control

import java.awt.Font
import javax.swing.JLabel

class CircleViewClosure internal constructor() : JLabel() {
  override fun getFont(): Font = CWMDrawingData.iconFont
}
