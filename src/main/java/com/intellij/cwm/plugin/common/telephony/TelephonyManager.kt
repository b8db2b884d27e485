package com.intellij.cwm.plugin.common.telephony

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
      project.messageBus.syncPublisher(TOPIC).telephonySessionCreated(it, lifetime)
    }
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
  /** Opens the call window of the project's call. */
  suspend fun openCallWindow(project: Project) {
    com.intellij.openapi.wm.ToolWindowManager.getInstance(project).getToolWindow(CALL_WINDOW)?.show()
  }

  const val CALL_WINDOW = "Call"
}
