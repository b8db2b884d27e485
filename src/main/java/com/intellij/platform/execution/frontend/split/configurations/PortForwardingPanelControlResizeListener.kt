package com.intellij.platform.execution.frontend.split.configurations

import com.jetbrains.thinclient.portForwarding.ThinClientPortForwardingPanelWidget
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Lays the port-forwarding widget out again when it is resized. */
class PortForwardingPanelControlResizeListener(private val widget: ThinClientPortForwardingPanelWidget) : ComponentAdapter() {
  override fun componentResized(e: ComponentEvent) = widget.revalidate()
}

/** Removes the resize listener from the widget when the panel's lifetime ends. */
class PortForwardingPanelControlResizeListenerRemoval(private val widget: ThinClientPortForwardingPanelWidget,
                                                      private val listener: PortForwardingPanelControlResizeListener) : () -> Unit {
  override fun invoke() = widget.removeComponentListener(listener)
}
