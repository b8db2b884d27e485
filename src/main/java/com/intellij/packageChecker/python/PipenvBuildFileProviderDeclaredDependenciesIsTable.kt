/*
 * A predicate that is true only when its argument is a TOML table, so null and other values give
 * false.
 */
package com.intellij.packageChecker.python

import org.toml.lang.psi.TomlTable

object PipenvBuildFileProviderDeclaredDependenciesIsTable : (Any?) -> Boolean { override operator fun invoke(it: Any?) = it is TomlTable }
