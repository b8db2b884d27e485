/*
 * Supplies the toolbar icon font from CWMDrawingData each time it is invoked.
 */
package com.intellij.cwm.plugin.common.control

import java.awt.Font

internal object CircleToolbarFont : () -> Font {
  override fun invoke(): Font {
    return CWMDrawingData.iconToolbarFont
  }
}
