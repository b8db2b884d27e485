/*
 * Paints a user's circle as a Swing component. A scaled 20-unit disc in the background colour is
 * centred in whatever size the component has, with the text centred on the disc. A ring marks the
 * follow or full-sync stroke, and a badge shows the call state. Setting telephonyState repaints,
 * while setting text or stroke does not.
 */
package com.intellij.cwm.plugin.common.control.icons.coolIcon

import com.intellij.cwm.plugin.common.control.CWMDrawingData
import com.intellij.cwm.plugin.common.control.icons.FollowedIcon
import com.intellij.cwm.plugin.common.control.icons.FullSyncIcon
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import javax.swing.JComponent

enum class CWMCoolUserWidgetStroke { None, Follow, FullSync }

/** What a user does in the call, shown as a badge on the circle. */
enum class TelephonyState(val badge: Color) { ScreenSharingOn(Color(0x3574F0)), CamOn(Color(0x5FB865)), MicOn(Color(0x5FB865)), MicOff(Color(0xE55765)) }

/** A user's circle: the initial on the user's colour, a ring when followed or in full sync, and a call badge. */
class CWMCoolUserWidget(var text: String) : JComponent() {
  var stroke: CWMCoolUserWidgetStroke = CWMCoolUserWidgetStroke.None
  var telephonyState: TelephonyState? = null
    /**
     * JvmName keeps this setter from clashing on the JVM with setTelephonyState below, which has
     * the same signature.
     */
    @JvmName("assignTelephonyState") set(value) { field = value; repaint() }

  fun setTelephonyState(state: TelephonyState?) { telephonyState = state }

  init {
    isOpaque = false
    font = CWMDrawingData.iconToolbarFont
  }

  override fun getPreferredSize() = Dimension(JBUI.scale(26), JBUI.scale(26))

  override fun paintComponent(g: Graphics) {
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    val size = JBUI.scale(20)
    val x = (width - size) / 2
    val y = (height - size) / 2
    // Grey is used when no background is set or inherited.
    g2.color = background ?: Color.GRAY
    g2.fill(Ellipse2D.Float(x.toFloat(), y.toFloat(), size.toFloat(), size.toFloat()))
    g2.color = foreground
    g2.font = font
    val metrics = g2.fontMetrics
    g2.drawString(text, x + (size - metrics.stringWidth(text)) / 2, y + (size - metrics.height) / 2 + metrics.ascent)
    val ring = when (stroke) {
      CWMCoolUserWidgetStroke.None -> null
      CWMCoolUserWidgetStroke.Follow -> FollowedIcon.createNewUi()
      CWMCoolUserWidgetStroke.FullSync -> FullSyncIcon.createNewUi()
    }
    // The ring is tinted with the disc's colour and painted after the text, so it lies on top.
    ring?.let { it.color = background; it.paintIcon(this, g2, x, y) }
    telephonyState?.let {
      val badge = JBUI.scale(7)
      g2.color = it.badge
      // Example: a component 26 wide puts the disc at x 3, so a badge of 7 starts at x 16, inside
      // the disc's lower right corner.
      g2.fill(Ellipse2D.Float((x + size - badge).toFloat(), (y + size - badge).toFloat(), badge.toFloat(), badge.toFloat()))
    }
    g2.dispose()
  }
}
