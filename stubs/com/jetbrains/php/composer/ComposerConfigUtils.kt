// Stand-in for the host's PHP Composer support: the packages installed for a composer.json, read from
// composer.lock beside it, else from vendor/composer/installed.json.
package com.jetbrains.php.composer

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.vfs.VirtualFile

class ComposerPackage(val name: String, val version: String)

object ComposerConfigUtils {
  @JvmStatic fun getInstalledPackagesFromConfig(config: VirtualFile?): List<ComposerPackage> {
    val dir = config?.parent ?: return emptyList()
    val lock = dir.findChild("composer.lock")?.let { read(it) }
    val packages = if (lock != null) lock.path("packages") + lock.path("packages-dev")
    else dir.findFileByRelativePath("vendor/composer/installed.json")?.let { read(it) }
      ?.let { if (it.isArray) it.toList() else it.path("packages").toList() }.orEmpty()
    return packages.mapNotNull { p ->
      ComposerPackage(p.path("name").textValue() ?: return@mapNotNull null, p.path("version").textValue() ?: return@mapNotNull null)
    }
  }

  private operator fun JsonNode.plus(other: JsonNode): List<JsonNode> = toList() + other.toList()

  private fun read(file: VirtualFile): JsonNode? = runCatching { ObjectMapper().readTree(file.readText()) }.getOrNull()
}
