/*
 * A label whose font is always the icon font, read on every getFont call.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.control.CWMDrawingData
import java.awt.Font
import javax.swing.JLabel

internal class CircleView : JLabel() {

  override fun getFont(): Font {
    return CWMDrawingData.iconFont
  }
}
