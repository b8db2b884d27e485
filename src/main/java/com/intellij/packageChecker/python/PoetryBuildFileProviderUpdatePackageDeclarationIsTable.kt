/*
 * Predicate object that returns true only for TOML table PSI elements.
 */
package com.intellij.packageChecker.python

import org.toml.lang.psi.TomlTable

object PoetryBuildFileProviderUpdatePackageDeclarationIsTable : (Any?) -> Boolean {
  override fun invoke(it: Any?): Boolean = it is TomlTable
}
