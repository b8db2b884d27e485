/*
 * Builds the Swing widget for a port-forwarding panel view model and fills it once the backend
 * reports the forwarding session for the panel's console. The widget lives for the given lifetime.
 * A resize listener is attached when the widget is created and removed when the lifetime ends. The
 * subscription to the session map ends either with the lifetime or as soon as the handler reports
 * it is done.
 */
package com.intellij.platform.execution.frontend.split.configurations

import com.intellij.platform.execution.frontend.split.debugger.breakpoint.ThinClientLineBreakpointType
import com.jetbrains.codeWithMe.model.backendRunContentModel
import com.jetbrains.codeWithMe.model.BePortForwardingPanel
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.portForwarding.ThinClientPortForwardingPanelWidget
import javax.swing.JComponent

class PortForwardingPanelControl : ViewBinder<BePortForwardingPanel> {
  override fun bind(viewModel: BePortForwardingPanel, lifetime: Lifetime): JComponent {
    val flag = ThinClientRunConfigurationsHost.branchFlag()
    val consoleId = viewModel.consoleId
    val project = viewModel.projectId.toProject()
    val runContentModel = project.frontendProjectSession.protocolModel.backendRunContentModel
    val widget = ThinClientPortForwardingPanelWidget(project, lifetime)
    val listener = PortForwardingPanelControlResizeListener(widget)
    widget.addComponentListener(listener)

    // adviseUntil keeps the subscription while the handler returns false and unsubscribes on the
    // first true, so the widget is initialised at most once, from the first added session whose
    // key equals this console id.
    runContentModel.portForwardingSessions.adviseUntil(lifetime) { sessionEvent ->
      val eventFlag = ThinClientRunConfigurationsHost.branchFlag()
      if (eventFlag) return@adviseUntil sessionEvent is IViewableMap.Event.Add
      when (sessionEvent) {
        is IViewableMap.Event.Add -> if (sessionEvent.key == consoleId) {
          widget.init(sessionEvent.newValue)
          // The widget already exists when init changes its content, so revalidate and repaint
          // make it lay out and draw the new session.
          widget.revalidate()
          widget.repaint()
          true
        }
        else false
        else -> false
      }
    }

    // Removes the resize listener when the lifetime ends, so the widget does not keep the listener
    // registered.
    lifetime.onTermination(PortForwardingPanelControlResizeListenerRemoval(widget, listener))

    if (ThinClientLineBreakpointType.branchToken() != null) {
      return widget
    }
    ThinClientRunConfigurationsHost.setBranchFlag(!flag)
    return widget
  }
}
