/*
 * Defines a counter component that is refreshed from a UserManager and shown through its Swing
 * view.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.users.UserManager
import javax.swing.JComponent

interface IRdUserCounter {
  fun updateCounter(userManager: UserManager): Boolean
  val view: JComponent
}
