/*
 * Gets the declared packages by delegating directly to scanProject on the same model.
 */
package com.intellij.packageChecker.model.impl

import org.jetbrains.security.package_.Package

private suspend fun ProjectDependenciesModelImpl.scanDeclaredPackages(): Set<Package> =
    scanProject()
