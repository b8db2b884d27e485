/*
 * Reports the wrapped icon's height, read each time it is invoked.
 */
package com.intellij.cwm.plugin.common.control.icons

import javax.swing.Icon

internal class CircleFactoriesBackgroundIconHeight(private val icon: Icon) : () -> Int {
  override fun invoke(): Int = icon.iconHeight
}
