// Stand-in for the host's workspace module entities: a module and its id, by name.
package com.intellij.platform.workspace.jps.entities

data class ModuleId(val name: String)

data class ModuleEntity(val name: String)
