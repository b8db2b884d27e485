/*
 * Turns one TOML array table into an interned PyPI package by reading its name and version keys.
 * Other keys are ignored, and it returns null unless both keys are present.
 */
package com.intellij.packageChecker.python

import com.intellij.packageChecker.PackagesInterner
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.toml.lang.psi.TomlArrayTable
import org.toml.lang.psi.TomlKeyValue

internal class PoetryBuildFileProviderImportedPackagesTablePackage(private val packageInterner: PackagesInterner) : (TomlArrayTable) -> Package? {
  override fun invoke(packageTable: TomlArrayTable): Package? {
    var name: String? = null
    var version: String? = null

    packageTable.children.filterIsInstance<TomlKeyValue>().forEach { tomlKeyValue ->
      val tomlKey = tomlKeyValue.key.text
      // If a key appears twice, the later value overwrites the earlier one.
      if (!(tomlKey == "name" || tomlKey == "version")) return@forEach

      // Strip the quotes around the TOML string value
      val tomlValue = tomlKeyValue.value?.text?.replace("\"", "")
      // For version = "2.31.0" the stored value is 2.31.0. Every double quote in the text is
      // removed, not only the outer pair.
      when (tomlKey) {
        "name" -> name = tomlValue
        "version" -> version = tomlValue
      }
    }

    if (name == null || version == null) return null

    // The package is built with type pypi and a null second argument, and the interner's result is
    // what gets returned.
    return packageInterner.intern(Package(PackageType.pypi, null, name!!, version!!))
  }
}
