// Stand-in for the host platform's run manager: named run configurations with their icons, the live overlay, the bundle.
package com.intellij.execution


open class RunnerAndConfigurationSettings(val name: String, val configuration: com.intellij.execution.configurations.RunConfiguration? = null)

object ExecutionBundle {
  private val messages = mapOf("run.toolbar.widget.all.configurations" to "All Configurations{0}")
  @JvmStatic fun message(key: String, vararg params: Any): String = java.text.MessageFormat.format(messages[key] ?: key, *params)
}
