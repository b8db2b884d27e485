package com.intellij.cwm.plugin.common.telephony

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

interface TelephonyListener {
  fun telephonySessionCreated(session: TelephonySession, lifetime: Lifetime)
}

/** The project's call: at most one [session] at a time, and how many users are in it. */
@Service(Service.Level.PROJECT)
class TelephonyManager(private val project: Project) : LifetimedService() {
  var session: TelephonySession? = null
    private set
  private var sessionLifetime: LifetimeDefinition? = null
  val userCount: IProperty<Int> = Property(0)

  /** A call can be joined when none runs. */
  fun canJoinCall(): Boolean = session == null

  fun startSession(): TelephonySession {
    session?.let { return it }
    val lifetime = serviceLifetime.createNested()
    return TelephonySession(project).also {
      session = it
      sessionLifetime = lifetime
      countUsers(lifetime)
      project.messageBus.syncPublisher(TOPIC).telephonySessionCreated(it, lifetime)
    }
  }

  /** Keeps [userCount] at this client plus the other users that joined the call, while [lifetime] lives. */
  private fun countUsers(lifetime: Lifetime) {
    val userManager = UserManager.getInstance(project)
    fun recount() = userCount.set(1 + userManager.users.count { userManager.getUserProperties(it)?.telephonyProperty?.value?.isJoinedToCall?.valueOrNull == true })
    userManager.users.view(lifetime) { userLifetime, _, user ->
      userLifetime.onTermination { if (lifetime.isAlive) recount() }
      userManager.getUserProperties(user)?.telephonyProperty?.view(userLifetime) { callLifetime, call -> call?.isJoinedToCall?.advise(callLifetime) { recount() } }
      recount()
    }
    recount()
  }

  fun endSession() {
    sessionLifetime?.terminate()
    session = null
    userCount.set(0)
  }

  companion object {
    @JvmField val TOPIC = Topic.create("telephony session", TelephonyListener::class.java)
    @JvmStatic fun getInstance(project: Project): TelephonyManager = project.service()
  }
}

/** One call and its state; call events go to [handle]. */
class TelephonySession(val project: Project) {
  val conferenceJoined: IProperty<Boolean> = Property(false)
  val connectionFailed: IProperty<Boolean> = Property(false)
  val isCallInBrowser: IProperty<Boolean> = Property(false)
  val joiningCall: IProperty<Boolean> = Property(false)
  val microphoneEnabled: IProperty<Boolean> = Property(false)
  val cameraEnabled: IProperty<Boolean> = Property(false)
  val screenSharingEnabled: IProperty<Boolean> = Property(false)

  /** Runs the handler of a call event: joined the conference, opened the call window, or gave up joining. */
  suspend fun handle(event: JitsiEvent) {
    when (event.name) {
      JitsiEvent.CONFERENCE_JOINED -> ConferenceJoinedHandler(event, this)()
      JitsiEvent.OPEN_WINDOW -> OpenCallWindow(this)()
      JitsiEvent.READY -> OpenCallWindowIfBrowser(this)()
      JitsiEvent.JOIN_TIMEOUT -> ResetJoiningCall(this)()
    }
  }
}

class JitsiEvent(val name: String, val parameters: Parameters) {
  class Parameters(val message: String)

  companion object {
    const val CONFERENCE_JOINED = "conferenceJoined"
    const val OPEN_WINDOW = "openWindow"
    const val READY = "ready"
    const val JOIN_TIMEOUT = "joinTimeout"
  }
}

object OpenCallWindowAction {
  /** Opens the call window of the project's call, registering it the first time. */
  suspend fun openCallWindow(project: Project) {
    val manager = com.intellij.openapi.wm.ToolWindowManager.getInstance(project)
    (manager.getToolWindow(CALL_WINDOW) ?: manager.registerToolWindow(CALL_WINDOW)).show()
  }

  const val CALL_WINDOW = "Call"
}
