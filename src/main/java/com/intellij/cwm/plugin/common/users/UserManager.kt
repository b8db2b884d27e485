package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.toolbar.createFollowAction
import com.intellij.cwm.plugin.common.toolbar.createJumpToAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.thinclient.unattendedHost.UnattendedSessionModel

/** A user known to the session and whether it is connected now. */
class ConnectableUser(val user: RdUserModel, val connected: IProperty<Boolean>)

/**
 * The session's users as this client sees them: the others ([users], [connectedUsers]), [me], the [lead] this
 * client follows and the [followers] that follow it. Implementations carry the follow operations to the session.
 */
abstract class UserManager(val project: Project) : LifetimedService() {
  val connectableUsers: IMutableViewableList<ConnectableUser> = ViewableList()
  private val usersList = ViewableList<RdUserModel>()
  val users: IViewableList<RdUserModel> get() = usersList
  val connectedUsers: List<RdUserModel> get() = connectableUsers.filter { it.connected.value }.map { it.user }
  val me: IProperty<RdUserModel?> = Property(null)

  val leadProperty: IProperty<RdUserModel?> = Property(null)
  val lead: IPropertyView<RdUserModel?> get() = leadProperty
  var recentLead: IProperty<RdUserModel?> = Property(null)

  val followersList: IMutableViewableList<RdUserModel> = ViewableList()
  val followers: IViewableList<RdUserModel> get() = followersList

  val sessionEnabledProperty: IProperty<Boolean> = Property(false)
  val sessionEnabled: IPropertyView<Boolean> get() = sessionEnabledProperty

  abstract val cwmActionsAllowed: Boolean

  /** Adds [user] while [lifetime] lives: as [me] when it is this client, else to [users]. */
  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    if (isMe(user)) {
      me.set(user)
      lifetime.onTermination { if (me.value == user) me.set(null) }
      return
    }
    usersList.addUnique(lifetime, user)
    connectableUsers.addUnique(lifetime, ConnectableUser(user, Property(false)))
  }

  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun jumpTo(user: RdUserModel)
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun stopFollowingOrSync() = stopFollowing()

  /** Full sync: this client follows [user] and [user] follows this client, as the stopped pane tells them apart. */
  fun isFullSyncWith(user: RdUserModel): Boolean = lead.value == user && user in followers

  /** Asks every other user to follow this client. */
  fun requestOtherToFollow() {
    me.value?.let { requestFollowing(it, true) }
  }

  open fun createUserActions(user: RdUserModel): List<AnAction> = listOf(createFollowAction(this, user), createJumpToAction(this, user))

  fun createKickAction(session: UnattendedSessionModel, user: RdUserModel): AnAction = createKickUserAction(session, user)

  companion object {
    @JvmStatic fun getInstance(project: Project): UserManager = project.service()
  }
}
