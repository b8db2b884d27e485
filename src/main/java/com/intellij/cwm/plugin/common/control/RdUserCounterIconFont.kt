/*
 * Supplies CWMDrawingData's icon font, read again on each invocation.
 */
package com.intellij.cwm.plugin.common.control

import java.awt.Font

internal object RdUserCounterIconFont : () -> Font {
  override fun invoke(): Font = CWMDrawingData.iconFont
}
