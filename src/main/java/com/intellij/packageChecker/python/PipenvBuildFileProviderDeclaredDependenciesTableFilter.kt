/*
 * Keeps a TOML table only when its header key text equals the provider's packages or dev-packages
 * table name; a keyless header never matches.
 */
package com.intellij.packageChecker.python

import org.toml.lang.psi.TomlTable

internal class PipenvBuildFileProviderDeclaredDependenciesTableFilter(private val provider: PipenvBuildFileProvider) : (TomlTable) -> Boolean
{
  override fun invoke(it: TomlTable): Boolean =
    it.header.key?.text == provider.PIPENV_PACKAGES_TABLE_NAME || it.header.key?.text == provider.PIPENV_DEV_PACKAGES_TABLE_NAME
}
