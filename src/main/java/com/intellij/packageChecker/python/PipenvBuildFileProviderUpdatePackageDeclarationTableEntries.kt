/*
 * Lists the key-value entries directly under a TOML table, ignoring its header and any other
 * non-entry children.
 */
package com.intellij.packageChecker.python

import org.toml.lang.psi.TomlKeyValue
import org.toml.lang.psi.TomlTable

internal object PipenvBuildFileProviderUpdatePackageDeclarationTableEntries : (TomlTable) -> List<TomlKeyValue> {
  override operator fun invoke(table: TomlTable): List<TomlKeyValue> {
    return table.children.filterIsInstance<TomlKeyValue>()
  }
}
