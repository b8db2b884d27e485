package com.intellij.jupyter.core.editor.settings

import com.intellij.openapi.components.Service

/** The notebook settings of the application. */
@Service
class JupyterSettings {
  @Volatile var showPythonCellsInStructure: Boolean = false
}
