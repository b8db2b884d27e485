package com.intellij.platform.execution.frontend.split.configurations

/** The front end's host of backend run configurations: the obfuscator's flags, held as the plain path needs them. */
object ThinClientRunConfigurationsHost {
  @JvmStatic fun branchFlag(): Boolean = false
  @JvmStatic fun setBranchFlag(value: Boolean) {}
}
