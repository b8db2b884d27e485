// Stand-in for the host platform's dependency modifier: reads and edits the dependencies a module's build script
// declares. A Maven module's script is its pom.xml (<dependency> tags; ${property} versions filled in from <properties>),
// a Gradle module's its build.gradle(.kts), a plain module's its *.iml (module libraries with a maven-id).
// Edits rewrite the script's text on disk.
package com.intellij.externalSystem

import com.intellij.buildsystem.model.DeclaredDependency
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import host.GradleFile
import host.TextElement
import org.jetbrains.idea.maven.project.mavenProperties
import org.jetbrains.idea.maven.project.substituteProperties

/**
 * Works straight on the script's text and XML tags, where the platform passes each call to the
 * dependency modifier extension registered for the module's build system. Both readers, the Gradle
 * text parsing and xmlDeclarations, feed updateDependency, which finds the old entry by groupId
 * and artifactId only. Each edit then splices new text at an offset through replaceText.
 */
class DependencyModifierService private constructor(private val project: Project) {
  fun declaredDependencies(module: Module): List<DeclaredDependency> = when (val script = script(module)) {
    is GradleFile -> host.gradleDeclarations(script.text).map { d ->
      DeclaredDependency(UnifiedDependency(d.group, d.name, d.version, d.configuration), TextElement(script, d.range, script.findElementAt(d.range.startOffset)))
    }
    is XmlFile -> xmlDeclarations(script).map { it.first }
    else -> emptyList()
  }

  fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) {
    val version = newDescriptor.coordinates.version ?: return
    fun same(d: UnifiedDependency) = d.coordinates.groupId == oldDescriptor.coordinates.groupId && d.coordinates.artifactId == oldDescriptor.coordinates.artifactId
    when (val script = script(module)) {
      is GradleFile -> host.gradleDeclarations(script.text).firstOrNull { same(UnifiedDependency(it.group, it.name, it.version, null)) }?.let { d ->
        if (d.versionRange != null) script.replaceText(d.versionRange, version) else script.replaceText(TextRange(d.range.endOffset, d.range.endOffset), ":$version")
      }
      is XmlFile -> xmlDeclarations(script).firstOrNull { same(it.first.unifiedDependency) }?.second?.let { tag ->
        when {
          tag.name == "library" -> tag.findFirstSubTag("properties")?.node?.attribute("maven-id")?.let { script.replaceText(it.valueRange, "${it.value.substringBeforeLast(':')}:$version") }
          tag.findFirstSubTag("version") != null -> script.replaceText(tag.findFirstSubTag("version")!!.valueTextRange, version)
          else -> tag.findFirstSubTag("artifactId")?.let { script.replaceText(TextRange(it.textRange.endOffset, it.textRange.endOffset), "<version>$version</version>") }
        }
      }
    }
  }

  fun addDependency(module: Module, descriptor: UnifiedDependency) {
    val (groupId, artifactId, version) = descriptor.coordinates
    when (val script = script(module)) {
      is GradleFile -> {
        val block = Regex("""^dependencies\s*\{[^\n]*\n""", RegexOption.MULTILINE).find(script.text)
        val line = host.gradleDeclarationLine(descriptor.scope ?: "implementation", "$groupId:$artifactId:$version", script.name.endsWith(".kts"))
        if (block != null) script.replaceText(TextRange(block.range.last + 1, block.range.last + 1), line)
        else script.replaceText(TextRange(script.text.length, script.text.length), "\ndependencies {\n$line}\n")
      }
      is XmlFile -> {
        val root = script.rootTag ?: return
        if (script.name == "pom.xml") {
          val tag = "<dependency><groupId>$groupId</groupId><artifactId>$artifactId</artifactId><version>$version</version></dependency>"
          val dependencies = root.findFirstSubTag("dependencies")
          if (dependencies != null) script.replaceText(TextRange(dependencies.valueTextRange.endOffset, dependencies.valueTextRange.endOffset), "  $tag\n  ")
          else script.replaceText(TextRange(root.valueTextRange.endOffset, root.valueTextRange.endOffset), "  <dependencies>\n    $tag\n  </dependencies>\n")
        } else {
          val manager = root.findSubTags("component").firstOrNull { it.getAttributeValue("name") == "NewModuleRootManager" } ?: return
          val entry = "  <orderEntry type=\"module-library\"><library name=\"$groupId:$artifactId\" type=\"repository\"><properties maven-id=\"$groupId:$artifactId:$version\" /></library></orderEntry>\n  "
          script.replaceText(TextRange(manager.valueTextRange.endOffset, manager.valueTextRange.endOffset), entry)
        }
      }
    }
  }

  /** The module's build script: pom.xml, build.gradle(.kts) or the module file. */
  private fun script(module: Module): PsiFile? {
    val dir = module.moduleFile ?: return null
    val file = listOf("pom.xml", "build.gradle", "build.gradle.kts").firstNotNullOfOrNull { dir.findChild(it) } ?: host.moduleFileOf(module) ?: return null
    return PsiManager.getInstance(project).findFile(file)
  }

  /** The declarations of a pom.xml (<dependency> tags) or a module file (module libraries with a maven-id), with their tags. */
  private fun xmlDeclarations(file: XmlFile): List<Pair<DeclaredDependency, XmlTag>> {
    val root = file.rootTag ?: return emptyList()
    if (file.name == "pom.xml") {
      val properties = mavenProperties(root.node, file.text)
      return root.findFirstSubTag("dependencies")?.findSubTags("dependency").orEmpty().mapNotNull { tag ->
        fun value(name: String) = tag.getSubTagText(name)?.let { substituteProperties(it, properties) }
        val dependency = UnifiedDependency(value("groupId"), value("artifactId") ?: return@mapNotNull null, value("version"), value("scope"))
        DeclaredDependency(dependency, tag) to tag
      }
    }
    return root.findSubTags("component").filter { it.getAttributeValue("name") == "NewModuleRootManager" }
      .flatMap { it.findSubTags("orderEntry") }.filter { it.getAttributeValue("type") == "module-library" }
      .mapNotNull { it.findFirstSubTag("library") }.mapNotNull { library ->
        val id = library.findFirstSubTag("properties")?.getAttributeValue("maven-id")?.split(':')?.takeIf { it.size >= 3 } ?: return@mapNotNull null
        DeclaredDependency(UnifiedDependency(id[0], id[1], id[2], null), library) to library
      }
  }

  companion object {
    /**
     * Each call builds a new instance here, unlike the platform, which returns the project's
     * single service.
     */
    @JvmStatic fun getInstance(project: Project) = DependencyModifierService(project)
  }
}
