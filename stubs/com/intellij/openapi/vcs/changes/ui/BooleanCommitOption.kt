// Stand-in for the host platform's commit-dialog checkbox bound to a setting.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import javax.swing.JCheckBox
import javax.swing.JComponent
import kotlin.reflect.KMutableProperty0

class BooleanCommitOption(val title: String, private val property: KMutableProperty0<Boolean>) : RefreshableOnComponent {
  private val checkBox = JCheckBox(title, property.get()).apply { addActionListener { property.set(isSelected) } }
  var isSelected: Boolean
    get() = checkBox.isSelected
    set(value) { checkBox.isSelected = value; property.set(value) }

  override fun getComponent(): JComponent = checkBox
  override fun restoreState() { checkBox.isSelected = property.get() }
  override fun saveState() = property.set(checkBox.isSelected)

  companion object {
    // Ignores project, handler and disableWhenDumb, so the checkbox stays enabled in dumb mode,
    // unlike the platform's option, which can be disabled there.
    @JvmStatic fun create(project: Project, handler: CheckinHandler, disableWhenDumb: Boolean, title: String,
                          property: KMutableProperty0<Boolean>): RefreshableOnComponent = BooleanCommitOption(title, property)
  }
}
