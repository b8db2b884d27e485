package com.intellij.packageChecker.model

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

/** The modules of a project at the time of a scan. */
class ProjectSnapshot(val project: Project) {
  val modules: Collection<Module> = ModuleManager.getInstance(project).modules.toList()
}
