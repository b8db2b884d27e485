// Stand-in for the host's Maven support: the imported Maven projects, one per module folder holding a pom.xml.
// A project's coordinates and declared dependencies come from its pom.xml (with ${property} values filled in from
// <properties>); its dependency tree holds the declared dependencies and, where the folder has a dependency-tree.txt
// (the text output of `mvn dependency:tree -DoutputFile=dependency-tree.txt`), their resolved children, plus the
// direct dependencies the tree lists that the pom does not declare (inherited from a parent pom).
// A change of pom.xml or dependency-tree.txt re-imports the project and publishes MavenImportListener.TOPIC.
package org.jetbrains.idea.maven.project

import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.messages.Topic
import host.XmlNode
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.model.MavenId

const val DEPENDENCY_TREE_FILE = "dependency-tree.txt"

interface MavenImportListener {
  fun importFinished(importedProjects: Collection<MavenProject>, newModules: List<Module>)

  companion object {
    val TOPIC: Topic<MavenImportListener> = Topic("Maven import", MavenImportListener::class.java)

    init {
      VirtualFileManager.listeners += { file ->
        if (file.name == "pom.xml" || file.name == DEPENDENCY_TREE_FILE) {
          ProjectLocator.guessProjectForFile(file)?.let { MavenProjectsManager.getInstance(it).reimport() }
        }
      }
    }
  }
}

class MavenProject(val file: VirtualFile, val mavenId: MavenId, val dependencyTree: List<MavenArtifactNode>) {
  /** Every resolved artifact of the tree, direct and transitive. */
  val dependencies: List<MavenArtifact>
    get() = generateSequence(dependencyTree) { level -> level.flatMap { it.dependencies }.ifEmpty { null } }.flatten().map { it.artifact }.distinct().toList()

  override fun toString() = mavenId.key
}

class MavenProjectsTree(val projects: List<MavenProject>)

class MavenProjectsManager(private val project: Project) {
  @Volatile private var tree: MavenProjectsTree? = null

  val projectsTree: MavenProjectsTree? get() = (tree ?: read().also { tree = it }).takeIf { it.projects.isNotEmpty() }
  val nonIgnoredProjects: List<MavenProject> get() = projectsTree?.projects.orEmpty()

  fun findProject(file: VirtualFile?): MavenProject? = nonIgnoredProjects.firstOrNull { it.file == file }
  fun findProject(module: Module): MavenProject? = nonIgnoredProjects.firstOrNull { findModule(it) == module }
  fun findModule(mavenProject: MavenProject): Module? = ModuleUtilCore.findModuleForFile(mavenProject.file, project)

  /** Reads the poms again and tells the import listeners. */
  fun reimport() {
    tree = read()
    project.messageBus.syncPublisher(MavenImportListener.TOPIC).importFinished(nonIgnoredProjects, emptyList())
  }

  private fun read() = MavenProjectsTree(ModuleManager.getInstance(project).modules.mapNotNull { it.moduleFile?.findChild("pom.xml") }.mapNotNull(::readProject))

  companion object {
    @JvmStatic fun getInstance(project: Project): MavenProjectsManager = project.service()
  }
}

private fun readProject(pom: VirtualFile): MavenProject? {
  val text = pom.readText()
  val root = host.parseXml(text) ?: return null
  val properties = mavenProperties(root, text)
  fun value(node: XmlNode, name: String) = node.childText(name, text)?.let { substituteProperties(it, properties) }
  val parent = root.child("parent")
  val id = MavenId(value(root, "groupId") ?: parent?.let { value(it, "groupId") }, value(root, "artifactId"),
                   value(root, "version") ?: parent?.let { value(it, "version") })
  val declared = root.child("dependencies")?.children.orEmpty().filter { it.name == "dependency" }.mapNotNull { dep ->
    MavenArtifact(value(dep, "groupId") ?: return@mapNotNull null, value(dep, "artifactId") ?: return@mapNotNull null,
                  value(dep, "version"), value(dep, "scope"))
  }
  val resolved = pom.parent?.findChild(DEPENDENCY_TREE_FILE)?.let { readDependencyTree(it.readText()) }.orEmpty()
  fun sameArtifact(a: MavenArtifact, b: MavenArtifact) = a.groupId == b.groupId && a.artifactId == b.artifactId
  val tree = declared.map { d ->
    resolved.firstOrNull { sameArtifact(it.artifact, d) && (d.version == null || d.version == it.artifact.version) } ?: MavenArtifactNode(d, emptyList())
  } + resolved.filter { r -> declared.none { sameArtifact(it, r.artifact) } }
  return MavenProject(pom, id, tree)
}

/** The <properties> of the pom, with project.groupId / project.version. */
fun mavenProperties(root: XmlNode, text: String): Map<String, String> =
  root.child("properties")?.children.orEmpty().associate { it.name to it.valueRange.substring(text).trim() } +
  listOfNotNull(root.childText("version", text)?.let { "project.version" to it }, root.childText("groupId", text)?.let { "project.groupId" to it })

fun substituteProperties(value: String, properties: Map<String, String>): String =
  Regex("""\$\{([^}]+)}""").replace(value) { properties[it.groupValues[1]] ?: it.value }

/**
 * The direct dependencies of the text output of `mvn dependency:tree`, with their children: one artifact a line,
 * `groupId:artifactId:type[:classifier]:version:scope`, indented three characters a level; an optional "[INFO] " prefix.
 */
fun readDependencyTree(text: String): List<MavenArtifactNode> {
  class Entry(val artifact: MavenArtifact, val depth: Int, val children: MutableList<Entry> = mutableListOf())
  val roots = mutableListOf<Entry>()
  val stack = ArrayDeque<Entry>()
  for (raw in text.lines()) {
    val line = raw.removePrefix("[INFO] ")
    val start = line.indexOfFirst { it.isLetterOrDigit() }
    if (start <= 0) continue
    val parts = line.substring(start).substringBefore(' ').split(':')
    val artifact = when (parts.size) {
      5 -> MavenArtifact(parts[0], parts[1], parts[3], parts[4])
      6 -> MavenArtifact(parts[0], parts[1], parts[4], parts[5])
      else -> continue
    }
    val entry = Entry(artifact, start / 3)
    while (stack.isNotEmpty() && stack.last().depth >= entry.depth) stack.removeLast()
    (stack.lastOrNull()?.children ?: roots) += entry
    stack.addLast(entry)
  }
  fun Entry.node(): MavenArtifactNode = MavenArtifactNode(artifact, children.map { it.node() })
  return roots.map { it.node() }
}
