// Stand-in for the host platform's commit-dialog option.
package com.intellij.openapi.vcs.ui

import javax.swing.JComponent

interface RefreshableOnComponent {
  fun getComponent(): JComponent
  fun saveState() {}
  fun restoreState() {}
}
