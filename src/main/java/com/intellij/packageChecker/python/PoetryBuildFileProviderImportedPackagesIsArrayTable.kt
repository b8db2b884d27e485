/*
 * Predicate object that returns true only for TOML array table PSI elements.
 */
package com.intellij.packageChecker.python

import org.toml.lang.psi.TomlArrayTable

object PoetryBuildFileProviderImportedPackagesIsArrayTable : (Any?) -> Boolean {
  override fun invoke(it: Any?): Boolean = it is TomlArrayTable
}
