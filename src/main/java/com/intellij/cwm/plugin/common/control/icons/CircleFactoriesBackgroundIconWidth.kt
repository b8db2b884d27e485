/*
 * Reports the wrapped icon's width, read again on every invocation.
 */
package com.intellij.cwm.plugin.common.control.icons

import javax.swing.Icon

internal class CircleFactoriesBackgroundIconWidth(private val icon: Icon) : () -> Int {
  override fun invoke(): Int {
    return icon.iconWidth
  }
}
