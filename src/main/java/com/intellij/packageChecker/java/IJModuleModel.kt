package com.intellij.packageChecker.java

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.impl.MutableModuleModel

/** The model of a plain platform module: its libraries, with no build file; [name] is its id. */
class IJModuleModel(name: String, platformModule: Module?, dependencies: Set<Dependency>, project: Project) :
  MutableModuleModel(name, platformModule, null, dependencies, project)
