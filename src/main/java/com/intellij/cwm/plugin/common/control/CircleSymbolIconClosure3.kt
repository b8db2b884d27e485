package com.intellij.cwm.plugin.common.control

import java.awt.Font

internal object CircleSymbolIconClosure3 : () -> Font {
  override fun invoke(): Font {
    return CWMDrawingData.iconToolbarFont
  }
}
