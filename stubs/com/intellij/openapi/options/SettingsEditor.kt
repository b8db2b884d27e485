// Stand-in for the host platform's settings editor: a component that reads settings and writes them back.
package com.intellij.openapi.options

import javax.swing.JComponent

abstract class SettingsEditor<T> {
  abstract fun resetEditorFrom(s: T)
  abstract fun applyEditorTo(s: T)
  abstract fun createEditor(): JComponent
}
