// Stand-in for the thin client's port-forwarding panel: a panel listing the ports of the session it is initialised with.
package com.jetbrains.thinclient.portForwarding

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.PortForwardingSessionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JLabel
import javax.swing.JPanel

class ThinClientPortForwardingPanelWidget(val project: Project, lifetime: Lifetime) : JPanel() {
  var session: PortForwardingSessionModel? = null
  fun init(session: PortForwardingSessionModel) { this.session = session; session.ports.forEach { add(JLabel("localhost:$it")) } }
}
