// Stand-in for the host platform's declarative inspection options: plain data holders.
package com.intellij.codeInspection.options

interface OptComponent

data class OptCheckbox(val bindId: String, val label: String) : OptComponent
/**
 * Not an OptComponent in this stub, so only a table takes it; the platform's pane takes it too.
 */
data class OptStringList(val bindId: String, val label: String)
data class OptTable(val label: String, val columns: List<OptStringList>) : OptComponent

data class OptPane(val components: List<OptComponent>) {
  companion object {
    @JvmField val EMPTY = OptPane(emptyList())
    @JvmStatic fun pane(vararg components: OptComponent) = OptPane(components.toList())
    @JvmStatic fun checkbox(bindId: String, label: String) = OptCheckbox(bindId, label)
    @JvmStatic fun table(label: String, vararg columns: OptStringList) = OptTable(label, columns.toList())
    @JvmStatic fun column(bindId: String, label: String) = OptStringList(bindId, label)
  }
}
