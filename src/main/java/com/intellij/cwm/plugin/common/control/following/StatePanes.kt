package com.intellij.cwm.plugin.common.control.following

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.awt.FlowLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

/** Who follows whom, as the overlay shows it. */
enum class State { NONE, FOLLOWED_BY, FOLLOWING, FULL_SYNC, FOLLOWING_STOPPED, FULL_SYNC_STOPPED }

/** A corner pane of the follow overlay: a text and, for some states, a button. */
abstract class StatePane(button: String? = null) {
  private val label = JLabel()
  val view: JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply {
    add(label)
    if (button != null) add(JButton(button).apply { addActionListener { clicked() } })
  }

  protected open fun clicked() {}

  protected fun show(text: String) {
    label.text = text
    view.size = view.preferredSize
  }
}

class FollowingPane(private val onStop: () -> Unit) : StatePane("Stop") {
  override fun clicked() = onStop()
  fun setUser(user: RdUserModel?) = show("Following ${user?.name ?: ""}")
}

class FullSyncPane(private val onStop: () -> Unit) : StatePane("Stop") {
  init { show("Full sync") }
  override fun clicked() = onStop()
}

class FollowedByPane : StatePane() {
  var followers: List<RdUserModel> = emptyList()
    set(value) { field = value; show("Followed by ${value.joinToString { it.name }}") }
}

/** The pane shown for a while after the lead left: resume goes back to [user]. */
open class StoppedPane(private val text: String, private val onResume: (RdUserModel) -> Unit) : StatePane("Resume") {
  private var user: RdUserModel? = null
  override fun clicked() { user?.let(onResume) }
  fun setUser(user: RdUserModel?) { this.user = user; show("$text ${user?.name ?: ""}") }
}

class FollowingStoppedPane(onResume: (RdUserModel) -> Unit) : StoppedPane("Stopped following", onResume)

class FullSyncStoppedPane(onResume: (RdUserModel) -> Unit) : StoppedPane("Stopped full sync with", onResume)

/** A line of the frame around the followed component, painted in its background colour. */
internal class StatePaneControllerBorderLine : JPanel()

/** Keeps the pane and the frame on the component when it moves or is resized. */
internal class StatePaneControllerBoundsListener(
  private val controller: StatePaneController,
  private val component: JComponent,
  private val layer: JLayeredPane,
  private val view: JComponent,
) : ComponentAdapter() {
  override fun componentResized(e: ComponentEvent) = update()
  override fun componentMoved(e: ComponentEvent) = update()
  private fun update() {
    controller.updatePaneBounds(component, layer, view)
    controller.updateBorderBounds(component, layer)
  }
}

/** Ends the stopped state when the marked component leaves the window. */
internal class CodeWithMeEditorMarkServiceRemovalListener(private val sequence: SequentialLifetimes) : AncestorListener {
  override fun ancestorAdded(event: AncestorEvent) {}
  override fun ancestorMoved(event: AncestorEvent) {}
  override fun ancestorRemoved(event: AncestorEvent) = sequence.terminateCurrent()
}

/** Marks a tool window shown because the lead's is, not by this user. */
object CodeWithMeToolWindowCookie {
  var isAutoOpen: Boolean = false
    private set

  fun autoOpen(block: () -> Unit) {
    isAutoOpen = true
    try { block() } finally { isAutoOpen = false }
  }
}
