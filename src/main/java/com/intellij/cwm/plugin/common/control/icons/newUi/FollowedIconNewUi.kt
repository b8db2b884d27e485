/*
 * Dashed ring icon: the stroke is a scaled 2-unit width with round caps and joins. The single dash
 * value 4 gives dashes and gaps of the same length, starting at phase 3.
 */
package com.intellij.cwm.plugin.common.control.icons.newUi

import com.intellij.ui.scale.JBUIScale
import java.awt.BasicStroke
import java.awt.Color

class FollowedIconNewUi(color: Color?, unscaledWidth: Int) : AbstractLineIcon(color, unscaledWidth) {
  private val borderWidth = JBUIScale.scale(2f)

  override val stroke: BasicStroke
    get() = BasicStroke(borderWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 2f, floatArrayOf(4f), 3f)
}
