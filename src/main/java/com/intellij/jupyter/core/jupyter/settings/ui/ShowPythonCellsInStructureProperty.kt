/*
 * Wraps one JupyterSettings object's showPythonCellsInStructure flag as a bound mutable property.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound mutable reference to JupyterSettings.showPythonCellsInStructure of the given settings instance.
internal class ShowPythonCellsInStructureProperty(owner: Any?) : MutablePropertyReference0Impl(
  owner, JupyterSettings::class.java, "showPythonCellsInStructure", "getShowPythonCellsInStructure()Z", 0
) {
  /**
   * The receiver is the owner passed at construction; an owner that is not a JupyterSettings
   * throws ClassCastException here.
   */
  override fun get(): Any? = (receiver as JupyterSettings).showPythonCellsInStructure

  /**
   * A null or non-Boolean value throws on the cast.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).showPythonCellsInStructure = value as Boolean
  }
}
