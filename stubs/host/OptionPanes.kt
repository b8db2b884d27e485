// Host stand-in: the inspection option pane, writing the fields its controls are bound to.
package host

import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.codeInspection.options.OptCheckbox
import com.intellij.codeInspection.options.OptTable

object OptionPanes {
  /** Ticks the pane's checkboxes and appends [row] to its table, one value per column. */
  fun setRow(tool: InspectionProfileEntry, row: List<String>) {
    for (component in tool.getOptionsPane().components) when (component) {
      is OptCheckbox -> field(tool, component.bindId).setBoolean(tool, true)
      is OptTable -> component.columns.zip(row) { column, value ->
        @Suppress("UNCHECKED_CAST") (field(tool, column.bindId).get(tool) as MutableList<String>).add(value)
      }
      else -> {}
    }
  }

  private fun field(tool: Any, name: String) = tool.javaClass.getField(name)
}
