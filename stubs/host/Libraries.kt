// Host stand-in for the host platform's library model: the libraries of a module. A plain module's come from the
// IDE's module file of its folder (*.iml: <orderEntry type="module-library"> holding a <library>, and
// <orderEntry type="library" level="project" name="..."/> naming a library of .idea/libraries); a Maven or Gradle
// module's are the artifacts its import resolved ("Maven: group:artifact:version", "Gradle: ...").
package host

import com.intellij.java.library.LibraryWithMavenCoordinatesProperties
import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.idea.maven.utils.library.JpsMavenRepositoryLibraryDescriptor
import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties
import org.jetbrains.plugins.gradle.execution.build.CachedModuleDataFinder

class HostLibrary(override val name: String?, override val properties: Any?, val classRoots: List<File>, val definition: String) : LibraryEx {
  override val presentableName: String get() = name ?: "Unnamed library"
  override val isDisposed: Boolean get() = false
  override fun toString() = "Library($presentableName)"

  companion object {
    /** A <library> tag: its name, maven-id and class roots. */
    fun read(node: XmlNode, text: String, baseDir: String): HostLibrary {
      val mavenId = node.child("properties")?.attribute("maven-id")?.value?.split(':')
      val properties = mavenId?.let { RepositoryLibraryProperties(JpsMavenRepositoryLibraryDescriptor(it.getOrNull(0), it.getOrNull(1), it.getOrNull(2))) }
      val roots = node.child("CLASSES")?.children.orEmpty().mapNotNull { it.attribute("url")?.value }.map { url ->
        File(url.removePrefix("jar://").removePrefix("file://").removeSuffix("!/").replace("\$PROJECT_DIR\$", baseDir).replace("\$MODULE_DIR\$", baseDir))
      }
      return HostLibrary(node.attribute("name")?.value, properties, roots, node.range.substring(text))
    }

    /** A library an import made for a resolved artifact. */
    fun imported(prefix: String, groupId: String?, artifactId: String, version: String): HostLibrary =
      HostLibrary("$prefix: $groupId:$artifactId:$version", object : LibraryWithMavenCoordinatesProperties {
        override val mavenCoordinates = groupId?.let { MavenCoordinates(it, artifactId, version) }
      }, emptyList(), "$prefix:$groupId:$artifactId:$version")
  }
}

/** The module file (*.iml) in the module's folder. */
fun moduleFileOf(module: Module): VirtualFile? = module.moduleFile?.children?.firstOrNull { it.extension == "iml" }

/** The libraries of [module], in order. */
fun moduleLibraries(module: Module): List<Library> {
  MavenProjectsManager.getInstance(module.project).findProject(module)?.let { mavenProject ->
    return mavenProject.dependencies.filter { it.version != null }.map { HostLibrary.imported("Maven", it.groupId, it.artifactId, it.version!!) }
  }
  CachedModuleDataFinder.findMainModuleData(module)?.let { moduleNode ->
    return ExternalSystemApiUtil.findAllRecursively(moduleNode, ProjectKeys.LIBRARY_DEPENDENCY).mapNotNull { node ->
      val library = node.data.target
      HostLibrary.imported("Gradle", library.groupId, library.artifactId ?: return@mapNotNull null, library.version ?: return@mapNotNull null)
    }
  }
  val iml = moduleFileOf(module) ?: return emptyList()
  val text = iml.readText()
  val projectTable = LibraryTablesRegistrar.getLibraryTable(module.project)
  val manager = parseXml(text)?.children.orEmpty().firstOrNull { it.name == "component" && it.attribute("name")?.value == "NewModuleRootManager" }
  return manager?.children.orEmpty().filter { it.name == "orderEntry" }.mapNotNull { entry ->
    when (entry.attribute("type")?.value) {
      "module-library" -> entry.child("library")?.let { HostLibrary.read(it, text, iml.parent!!.path) }
      "library" -> entry.attribute("name")?.value?.let { projectTable.getLibraryByName(it) }
      else -> null
    }
  }
}
