// Stand-in for the collaboration protocol's generated user models: plain objects whose properties, signals,
// lists and maps deliver what is set or fired on them (no wire; both ends share the objects).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties(
  val connected: IProperty<Boolean> = Property(false),
  val telephonyProperty: IProperty<TelephonyProperties?> = Property(null),
  val currentFile: IProperty<String?> = Property(null),
)

class TelephonyProperties(
  val isJoinedToCall: IOptProperty<Boolean> = OptProperty(),
  val isMicrophoneEnabled: IOptProperty<Boolean> = OptProperty(),
  val isCameraEnabled: IOptProperty<Boolean> = OptProperty(),
  val isSharingEnabled: IOptProperty<Boolean> = OptProperty(),
)

/** Asks the receiver to follow [userId]; [force] makes it mandatory. */
data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

data class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

/** One client's view of the session's users: who is there, whom this client follows and who follows it. */
class UserModel {
  val users = ViewableMap<RdUserId, RdUserModel>()
  val userProperties = ViewableMap<RdUserId, RdUserProperties>()
  val followers = ViewableList<RdUserId>()
  val follow: IProperty<RdUserId?> = Property(null)
  val followingRequest = Signal<RdUserFollowingRequest>()
  val stopFollowingRequest = Signal<RdUserId>()
  val followingRetarget = Signal<RdUserFollowingRetarget>()
  val jumpTo = Signal<RdUserId>()
}
