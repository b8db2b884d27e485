/*
 * Shows a "+N" label for users beyond the circles and, when clicked, pops up one follow entry per
 * connected user. A click does nothing until updateCounter has run, because that call stores the
 * user manager the click handler reads. Later clicks use the manager from the latest update.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.control.icons.CircleFactories
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel

/** The "+N" counter beside the circles; a click lists every user, and choosing one follows it. */
class RdNewUserCounter(private val shownCircles: () -> Int) : IRdUserCounter {
  override val view = JLabel().apply { font = CWMDrawingData.iconToolbarFont }
  private var userManager: UserManager? = null

  init {
    view.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val manager = userManager ?: return
        JBPopupFactory.getInstance().createActionGroupPopup(null, DefaultActionGroup(*userActions(manager).toTypedArray()),
                                                            DataManager.getInstance().getDataContext(view), null, false)
          .show(RelativePoint(view, view.location))
      }
    })
  }

  /** Shows the number of users beyond the circles; false when there are none. */
  override fun updateCounter(userManager: UserManager): Boolean {
    this.userManager = userManager
    // Example: 7 users in the pane with 4 circles shown gives 3 and a visible label, while 4 users
    // with 4 circles gives 0 and hides it.
    val moreUsers = getUserCountForUserPane(userManager) - shownCircles()
    view.isVisible = moreUsers > 0
    // A hidden label keeps its old text until the next positive count.
    if (moreUsers > 0) view.text = createMoreUsersIconText(moreUsers)
    return moreUsers > 0
  }

  /**
   * Host first, then by name ignoring case.
   */
  fun userActions(userManager: UserManager): List<AnAction> = userManager.connectedUsers.sortedWith(CodeWithMeUsersGroup.userComparator).map { user ->
    val state = when {
      // The lead check comes first, so a user who is also in followers is marked as followed.
      userManager.lead.value == user -> CodeWithMeCommonBundle.message("user.state.followed")
      userManager.followers.contains(user) -> CodeWithMeCommonBundle.message("user.state.follower")
      else -> null
    }
    RdNewUserCounterFollowUserAction(userManager, user,
      CodeWithMeUsersGroup.getNameWithInfo(user, CodeWithMeUsersGroup.getAdditionText(user, state), false), CircleFactories.createUsersTabIcon(user))
  }
}
