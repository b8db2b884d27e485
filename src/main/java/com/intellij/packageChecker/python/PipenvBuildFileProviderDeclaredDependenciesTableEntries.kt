/*
 * Returns the key-value entries directly under a TOML table, skipping other child elements such as
 * the header.
 */
package com.intellij.packageChecker.python

import org.toml.lang.psi.TomlKeyValue
import org.toml.lang.psi.TomlTable

internal object PipenvBuildFileProviderDeclaredDependenciesTableEntries : (TomlTable) -> List<TomlKeyValue> {
  override operator fun invoke(table: TomlTable): List<TomlKeyValue> { 
    return table.children.filterIsInstance<TomlKeyValue>()
  }
}
