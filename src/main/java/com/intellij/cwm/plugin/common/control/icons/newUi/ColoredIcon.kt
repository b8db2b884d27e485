/*
 * Icon whose draw colour can be read and changed after it is built.
 */
package com.intellij.cwm.plugin.common.control.icons.newUi

import java.awt.Color
import javax.swing.Icon

interface ColoredIcon : Icon {
  var color: Color?
}
