/*
 * Supplies CWMDrawingData's tab icon font, read from that shared object on each invocation rather
 * than kept here.
 */
package com.intellij.cwm.plugin.common.control.icons

import com.intellij.cwm.plugin.common.control.CWMDrawingData

import java.awt.Font

internal object CircleFactoriesTabIconFont : () -> Font {
  override fun invoke(): Font = CWMDrawingData.tabIconFont
}
