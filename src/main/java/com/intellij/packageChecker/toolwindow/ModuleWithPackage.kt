package com.intellij.packageChecker.toolwindow

import com.intellij.packageChecker.model.ModuleModel
import org.jetbrains.security.package_.Package

/** A package selected in the dependency tree, with the module it was selected under. */
data class ModuleWithPackage(val module: ModuleModel?, val pkg: Package)
