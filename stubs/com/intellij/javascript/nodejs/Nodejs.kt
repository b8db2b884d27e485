// Stand-in for the host's Node.js support: scope folders of node_modules and the data of a package.json,
// read from the real file.
package com.intellij.javascript.nodejs

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.vfs.VirtualFile

/** A version as package.json writes it. */
class SemVer(val rawVersion: String)

object NodeModuleSearchUtil {
  /** An `@scope` folder, holding the scoped packages. */
  @JvmStatic fun isScopeDir(dir: VirtualFile): Boolean = dir.isDirectory && dir.name.startsWith("@")
}

class PackageJsonData(val name: String?, val version: SemVer?, val allDependencies: Set<String>) {
  companion object {
    /** Name, version and the names of `dependencies` and `devDependencies` of [packageJson]. */
    @JvmStatic fun getOrCreate(packageJson: VirtualFile): PackageJsonData {
      val root = runCatching { ObjectMapper().readTree(packageJson.readText()) }.getOrNull()
      val dependencies = listOf("dependencies", "devDependencies").flatMap { root?.path(it)?.fieldNames()?.asSequence()?.toList().orEmpty() }
      return PackageJsonData(root?.path("name")?.textValue(), root?.path("version")?.textValue()?.let(::SemVer), dependencies.toSet())
    }
  }
}
