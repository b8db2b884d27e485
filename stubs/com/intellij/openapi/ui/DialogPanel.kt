// Stand-in for the host platform's DialogPanel: the panel the UI DSL builds; apply() writes its bindings back.
package com.intellij.openapi.ui

import javax.swing.JPanel

class DialogPanel : JPanel() {
  private val appliers = mutableListOf<() -> Unit>()

  fun onApply(applier: () -> Unit) { appliers += applier }

  fun apply() = appliers.forEach { it() }
}
