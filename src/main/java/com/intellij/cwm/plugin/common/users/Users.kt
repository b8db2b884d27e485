/*
 * Identifies users by comparing the ClientId built from their user id with the current and local
 * ids, and builds the kick action.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.thinclient.unattendedHost.UnattendedSessionModel

fun RdUserModel.getClientId(): ClientId = ClientId(userId.clientIdValue)

/** Whether [user] is the client the current code runs for. */
fun isMe(user: RdUserModel): Boolean = user.getClientId() == ClientId.current

/**
 * The separate JVM name avoids a signature clash with the top-level isMe(user).
 */
@JvmName("isMeUser")
fun RdUserModel.isMe(): Boolean = isMe(this)

/** Whether [user] is the session's owner. */
fun isHost(user: RdUserModel): Boolean = user.getClientId() == ClientId.localId

/**
 * Null when no listed user is the host; registerUser keeps this client out of users, so this is
 * also null when this client is the host.
 */
fun getHost(userManager: UserManager): RdUserModel? = userManager.users.firstOrNull(::isHost)

internal fun createKickUserAction(session: UnattendedSessionModel, user: RdUserModel): AnAction = object : AnAction(user.name) {
  override fun actionPerformed(e: AnActionEvent) = session.kick.fire(user.userId)
}
