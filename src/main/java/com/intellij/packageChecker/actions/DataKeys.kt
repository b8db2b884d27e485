package com.intellij.packageChecker.actions

import com.intellij.openapi.actionSystem.DataKey
import org.jetbrains.security.package_.Package

/** The packages selected in the dependency tree, for the tree's actions. */
val PKGS_LIST: DataKey<List<Package>> = DataKey.create("PackageChecker.PackagesList")
