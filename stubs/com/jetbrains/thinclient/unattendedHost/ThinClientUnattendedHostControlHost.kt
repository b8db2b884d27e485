// Stand-in for the thin client's control of an unattended host: no unattended host session runs here.
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

class UnattendedSessionModel { val kick = Signal<RdUserId>() }
class UnattendedHostModel { val session: IProperty<UnattendedSessionModel?> = Property(null) }
class UnattendedHostSession(val model: UnattendedHostModel?)

class ThinClientUnattendedHostControlHost {
  val session: IProperty<UnattendedHostSession?> = Property(null)

  companion object {
    private val instance = ThinClientUnattendedHostControlHost()
    @JvmStatic fun getInstance() = instance
  }
}

/** Whether this client controls an unattended host session. */
fun isUnattended(project: com.intellij.openapi.project.Project): Boolean = ThinClientUnattendedHostControlHost.getInstance().session.value != null
