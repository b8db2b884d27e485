/*
 * Keeps a row of user circles in step with the session. show opens a new lifetime and subscribes
 * refreshes to the session flag, the lead, the followers and each connectable user's connection
 * state. Each refresh schedules update on the UI thread. update recomputes the visible users, adds
 * or removes circles at the end to match their count and sets each circle's user and state, then
 * calls afterUpdate. hide ends the current subscriptions and hides the view.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.awt.FlowLayout
import javax.swing.JPanel

/** Up to three user circles: me, the host, the lead, then the other connected users. */
class CWMCirclesPane(private val afterUpdate: (UserManager) -> Unit = {}) {
  val view = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply { isOpaque = false }
  val circles = mutableListOf<IRdUserCircle>()
  private var visibleUsers: List<RdUserModel> = emptyList()
  // Created on the first show from that call's lifetime; later calls reuse it even when they pass
  // a different lifetime.
  private var showLifetimes: SequentialLifetimes? = null

  /** Shows the circles and redraws them whenever the session, the lead, the followers or a connection changes. */
  fun show(userManager: UserManager, lifetime: Lifetime) {
    val lifetimes = showLifetimes ?: SequentialLifetimes(lifetime).also { showLifetimes = it }
    // Starting the next lifetime terminates the previous one, so repeated show calls do not stack
    // their subscriptions.
    val lt = lifetimes.next()
    view.isVisible = true
    // The show's lifetime serves both as the scope of the UI launch and as the lifetime handed to
    // each circle's update.
    val refresh = CWMCirclesPaneRefresh(lt, this, userManager, lt)
    userManager.sessionEnabled.advise(lt, refresh)
    userManager.lead.advise(lt) { refresh(true) }
    userManager.followers.advise(lt) { refresh(true) }
    // Each user's connection listener lives only while that user stays in the connectable list;
    // the refresh receives the new connected value.
    userManager.connectableUsers.view(lt) { userLt, _, user -> user.connected.advise(userLt) { refresh(it) } }
  }

  fun hide() {
    showLifetimes?.terminateCurrent()
    view.isVisible = false
  }

  fun update(userManager: UserManager, lifetime: Lifetime) {
    // The previous visible list is passed in together with the manager.
    visibleUsers = getUsersForCirclePanel(visibleUsers, userManager)
    val project = userManager.project
    // Missing circles are appended; for example, 2 circles and 4 visible users add two new
    // circles.
    while (circles.size < visibleUsers.size) {
      // One's own circle offers to make everyone follow; another user's circle toggles following that user.
      val circle = RdNewUiUserCircle({ user, e -> if (user == userManager.me.value) showMakeEveryoneFollowYouPopup(project, RelativePoint(e.component, e.point))
                                                  else toggleCircleFollowState(project, user) },
                                     { user -> circleShowUserGroupPopup(project, user, RelativePoint(view, view.location)) },
                                     { user -> getCircleTooltipText(userManager.lead.value, user) })
      circles += circle
      view.add(circle.view)
    }
    // Extra circles are removed from the end; for example, 4 circles and 1 visible user remove the
    // last three.
    while (circles.size > visibleUsers.size) view.remove(circles.removeAt(circles.size - 1).view)
    visibleUsers.forEachIndexed { i, user ->
      val circle = circles[i]
      circle.update(user, project, userManager.getUserProperties(user), lifetime)
      // The first matching case wins, so a lead in full sync shows FULL_SYNC, and your own circle
      // shows FOLLOWED while anyone follows you.
      circle.state = when {
        userManager.isFullSyncWith(user) -> Circle.CircleState.FULL_SYNC
        userManager.lead.value == user -> Circle.CircleState.FOLLOWED
        user == userManager.me.value && userManager.followers.isNotEmpty() -> Circle.CircleState.FOLLOWED
        else -> Circle.CircleState.NORMAL
      }
    }
    // Runs after the circle count is final, since CWMControl's counter reads circles.size.
    afterUpdate(userManager)
    view.revalidate()
    view.repaint()
  }

  companion object {
    /**
     * Delegates to the package-level function of the same name.
     */
    fun getUserCountForUserPane(userManager: UserManager): Int = com.intellij.cwm.plugin.common.control.getUserCountForUserPane(userManager)
  }
}
