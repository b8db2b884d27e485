/*
 * Shows a remote caret's user name as a centered label colored from that user's marker attributes,
 * and paints the background across the label's full bounds before drawing the text.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.util.ui.StartupUiUtil
import java.awt.Graphics
import javax.swing.JLabel
import javax.swing.SwingConstants

internal class UsernameComponent(caret: RemoteCaret) : JLabel(caret.userName, SwingConstants.CENTER) {

  init {
    // This is checked only once, at construction, so managers registered later do not restyle an
    // existing label.
    val isInManagers = RemoteCaret.managers() != null

    text = " ${caret.userName} "

    val markerAttributes = CodeWithMeColors.getMarkerAttributes(caret.data.user)

    background = markerAttributes.backgroundColor
    // Foreground and font are only applied when no managers are registered
    if (!isInManagers) {
      markerAttributes.foregroundColor?.let { foreground = it }
      font = StartupUiUtil.getLabelFont().deriveFont(markerAttributes.fontType)
    }
  }

  override fun paintComponent(g: Graphics) {
    // A JLabel is non-opaque by default, so without this fill the background color would not
    // appear.
    g.color = background
    g.fillRect(0, 0, width, height)
    super.paintComponent(g)
  }
}
