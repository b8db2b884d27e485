// Stand-in for the host's npm support: finding package.json files and their dependency properties.
package com.intellij.lang.javascript.buildTools.npm

import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

object PackageJsonUtil {
  @JvmField val PROD_DEV_DEPENDENCIES: Array<String> = arrayOf("dependencies", "devDependencies")

  @JvmStatic fun findChildPackageJsonFile(dir: VirtualFile?): VirtualFile? =
    dir?.takeIf { it.isDirectory }?.findChild("package.json")?.takeIf { !it.isDirectory }

  @JvmStatic fun asPackageJsonFile(file: PsiFile): JsonFile? = if (file.name == "package.json") file as? JsonFile else null

  /** The properties of the named sections of [packageJson], in file order. */
  @JvmStatic fun getDependencies(packageJson: JsonFile, sections: Array<String>): List<JsonProperty> =
    (packageJson.children.firstOrNull() as? JsonObject)?.propertyList.orEmpty()
      .filter { it.name in sections }
      .flatMap { (it.value as? JsonObject)?.propertyList.orEmpty() }
}
