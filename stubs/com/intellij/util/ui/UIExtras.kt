// Stand-in for the host platform's UI helpers: the label font, scaled dimensions and a wrapping flow layout.
package com.intellij.util.ui

import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.UIManager

object StartupUiUtil {
  @JvmStatic fun getLabelFont(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
}

class JBDimension(width: Int, height: Int) : Dimension(width, height)

class WrapLayout(align: Int = LEFT) : FlowLayout(align)
