/*
 * Supplier that returns the font it was built with on every call.
 */
package com.intellij.cwm.plugin.common.control.icons

import java.awt.Font

internal class CircleFactoriesFixedFont(private val font: Font) : () -> Font {
  override fun invoke(): Font = font
}
