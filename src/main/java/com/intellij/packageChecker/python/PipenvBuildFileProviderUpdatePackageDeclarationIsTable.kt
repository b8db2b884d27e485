/*
 * Tells whether a value is a TOML table; null gives false.
 */
package com.intellij.packageChecker.python

import org.toml.lang.psi.TomlTable

object PipenvBuildFileProviderUpdatePackageDeclarationIsTable : (Any?) -> Boolean
{ override operator fun invoke(it: Any?): Boolean = it is TomlTable }
