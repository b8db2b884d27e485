/*
 * Shows a floating status pane for the current State inside the root pane's layered pane, and
 * during following or full sync draws a four-line colored frame around the component. start nests
 * reactive views from layered pane to state to leader, each with its own lifetime. A state change
 * therefore ends the previous lifetime, whose termination removes the old pane, frame lines and
 * component listener before the new ones are added. Each pane's contents track the leader, the
 * followers or userForResume, and every such update repositions the pane at the component's
 * bottom-right corner.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

import java.awt.Rectangle

import javax.swing.JComponent
import javax.swing.JLayeredPane

class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>
) {
  private val statePane = Property<StatePane?>(null)
  private val layeredPane = Property<JLayeredPane?>(null)

  /**
   * Resuming is skipped when the user is no longer in userManager.users, so a user who has left
   * cannot be followed again.
   */
  private val followingStoppedPane = FollowingStoppedPane() { user ->
    if (userManager.users.contains(user)) {
      userManager.startFollowing(user)
    }
  }

  private val fullSyncStoppedPane = FullSyncStoppedPane() { user ->
    if (userManager.users.contains(user)) {
      userManager.startFullSync(user)
    }
  }

  private val followingPane = FollowingPane { userManager.stopFollowingOrSync() }

  private fun createBorderLine(): JComponent {
    return StatePaneControllerBorderLine()
  }

  private val top = createBorderLine()
  private val bottom = createBorderLine()
  private val left = createBorderLine()
  private val right = createBorderLine()

  private val fullSyncPane = FullSyncPane { userManager.stopFollowingOrSync() }
  private val followedByPane = FollowedByPane()

  /**
   * Scaled thickness shared by the frame lines and by the pane offset arithmetic below.
   */
  private val borderThickness = JBUI.scale(3)

  fun start(component: JComponent, lifetime: Lifetime) {
    val currentLayeredPane = UIUtil.getRootPane(component)?.layeredPane
    if (layeredPane.value != currentLayeredPane) {
      layeredPane.set(currentLayeredPane)
    }

    // Publishes the chosen pane to statePane; states without a pane map to null.
    state.view(lifetime) { viewLifetime, state ->
      val pane = when (state) {
        State.FOLLOWING_STOPPED -> followingStoppedPane
        State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
        State.FULL_SYNC -> fullSyncPane
        State.FOLLOWING -> followingPane
        State.FOLLOWED_BY -> followedByPane
        else -> null
      }
      this@StatePaneController.statePane.set(pane)

    }

    this@StatePaneController.layeredPane.view(lifetime) { layLT, newLayer ->
      if (newLayer == null) return@view
      // stLT ends when the state changes or the layered pane is replaced, so everything added
      // inside the bracket lives exactly as long as this state.
      state.view(layLT) { stLT, st ->
        val pane = when (st) {
          State.FOLLOWING_STOPPED -> followingStoppedPane
          State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
          State.FULL_SYNC -> fullSyncPane
          State.FOLLOWING -> followingPane
          State.FOLLOWED_BY -> followedByPane
          else -> null
        }
        if (pane != null) {
          val view = pane.view
          val listener = StatePaneControllerBoundsListener(this, component, newLayer, view)
          stLT.bracket(
            {
              // layer used for the next component added to the layered pane
              var layerIndex = 12
              // Worked layers: top and bottom both get layer 12 (the post-increment on bottom
              // yields 12), left 13, right 14, and the pane 15. Without a leader the pane goes to
              // layer 12.
              if (st == State.FOLLOWING || st == State.FULL_SYNC) {
                userManager.lead.view(stLT) { leadLT, leader ->
                  if (leader != null) {
                    top.background = getBackgroundColor(leader)
                    bottom.background = getBackgroundColor(leader)
                    left.background = getBackgroundColor(leader)
                    right.background = getBackgroundColor(leader)

                    newLayer.add(top, Integer(layerIndex))
                    newLayer.add(bottom, Integer(layerIndex++))
                    newLayer.add(left, Integer(layerIndex++))
                    newLayer.add(right, Integer(layerIndex++))

                    updateBorderBounds(component, newLayer)

                    // Frame lines are removed on each leader change, so a new leader re-adds them
                    // with its own color.
                    leadLT.onTermination {
                      newLayer.remove(top)
                      newLayer.remove(bottom)
                      newLayer.remove(left)
                      newLayer.remove(right)
                    }
                  }
                }
              }

              newLayer.add(view, Integer(layerIndex++))

              // Each branch refreshes the pane's content on every change of its source and then
              // recomputes bounds, since the preferred size may change.
              if (pane is FollowingPane) {
                userManager.lead.advise(stLT) {
                  pane.setUser(userManager.lead.value)
                  updatePaneBounds(component, newLayer, view)
                }
              } else if (pane is FollowedByPane) {
                userManager.followers.advise(stLT) {
                  pane.followers = userManager.followers
                  updatePaneBounds(component, newLayer, view)
                }
              } else if (pane is FollowingStoppedPane) {
                userForResume.advise(stLT) {
                  pane.setUser(it)
                  updatePaneBounds(component, newLayer, view)
                }
              } else if (pane is FullSyncStoppedPane) {
                userForResume.advise(stLT) {
                  pane.setUser(it)
                  updatePaneBounds(component, newLayer, view)
                }
              }

              component.addComponentListener(listener)
            },
            {
              component.removeComponentListener(listener)
              newLayer.remove(view)
              newLayer.repaint()
            }
          )
        }
      }
    }
  }

  /**
   * Component rectangle in layer coordinates, shrunk by the thickness so the right and bottom
   * lines sit inside the component. Example: (10,20,200,100) with thickness 3 gives
   * (10,20,197,97).
   */
  private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle {
    val componentBounds = RelativeRectangle(component).getRectangleOn(layer)

    componentBounds.width -= borderThickness
    componentBounds.height -= borderThickness
    return componentBounds
  }

  /**
   * Aligns the pane's bottom-right with the component's. With the bounds above and a 50-wide pane:
   * x = 207 - 50 + 3 = 160, so its right edge is 210, the component's edge.
   */
  internal fun updatePaneBounds(component: JComponent, layer: JLayeredPane, view: JComponent) {
    val componentBounds = getBounds(component, layer)

    val size = view.preferredSize

    view.bounds = Rectangle(
      (componentBounds.maxX - size.width + borderThickness).toInt(),
      (componentBounds.maxY - size.height + borderThickness).toInt(),
      size.width,
      size.height
    )
  }

  /**
   * With (10,20,197,97), bottom spans y 117 to 120 and right spans x 207 to 210, both on the
   * component's outer edge.
   */
  internal fun updateBorderBounds(component: JComponent, layer: JLayeredPane) {
    val componentBounds = getBounds(component, layer)

    top.setBounds(componentBounds.x, componentBounds.y, componentBounds.width, borderThickness)
    bottom.setBounds(componentBounds.x, componentBounds.y + componentBounds.height, componentBounds.width, borderThickness)
    left.setBounds(componentBounds.x, componentBounds.y, borderThickness, componentBounds.height)
    right.setBounds(componentBounds.x + componentBounds.width, componentBounds.y, borderThickness, componentBounds.height)
  }
}
