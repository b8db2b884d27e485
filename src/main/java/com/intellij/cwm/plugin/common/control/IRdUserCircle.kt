/*
 * Defines what a session control needs from one user's circle: an update from the user model with
 * optional project, properties and lifetime, a settable circle state, a Swing view and a nullable
 * user model.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/**
 * Interface for user icon at CWM Session control.
 */
interface IRdUserCircle {

  fun update(userModel: RdUserModel, project: Project?, userProperties: RdUserProperties?, lifetime: Lifetime?)

  var state: Circle.CircleState

  val view: JComponent

  val userModel: RdUserModel?
}
