/*
 * Solid ring icon: the stroke is a literal 2.5f width and does not go through JBUIScale.
 */
package com.intellij.cwm.plugin.common.control.icons.newUi

import java.awt.BasicStroke
import java.awt.Color

class FullSyncIconNewUi(color: Color?, unscaledWidth: Int, unscaledHeight: Int) : AbstractLineIcon(color , unscaledWidth) {

  override val stroke: BasicStroke
    get() {
      return BasicStroke(2.5f)
    }

}
