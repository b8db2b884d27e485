// Host stand-in for the host's Gradle support: the PSI of build.gradle / build.gradle.kts (one element a non-blank line)
// and the dependencies such a script declares: `configuration 'group:name:version'`, `configuration("group:name:version")`
// and `configuration group: 'g', name: 'n', version: 'v'` (or `group = "g", name = "n", version = "v"`), one a line.
// A version that is not a literal (it holds `$`) is unknown.
package host

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

val GRADLE_BUILD_FILES = listOf("build.gradle", "build.gradle.kts")

class GradleFile(project: Project, file: VirtualFile) : TextPsiFile(project, file) {
  override fun parse(): List<PsiElement> = lineRanges(text).map { TextElement(this, it, this) }
}

/** A declared dependency: [range] covers its coordinates, [versionRange] the version text where there is one. */
class GradleDeclaration(val configuration: String, val group: String, val name: String, val version: String?,
                        val range: TextRange, val versionRange: TextRange?)

private val NAME = Regex("[\\w.\\-]+")
private val STRING_NOTATION = Regex("""^[ \t]*(\w+)[ \t]*\(?[ \t]*(["'])([^"'\s]+)\2""", RegexOption.MULTILINE)
private val MAP_NOTATION = Regex(
  """^[ \t]*(\w+)[ \t]*\(?[ \t]*group[ \t]*[:=][ \t]*(["'])([^"']+)\2[ \t]*,[ \t]*name[ \t]*[:=][ \t]*(["'])([^"']+)\4(?:[ \t]*,[ \t]*version[ \t]*[:=][ \t]*(["'])([^"']+)\6)?""",
  RegexOption.MULTILINE)

fun gradleDeclarations(text: String): List<GradleDeclaration> {
  val result = mutableListOf<GradleDeclaration>()
  for (m in STRING_NOTATION.findAll(text)) {
    val content = m.groups[3]!!
    val parts = content.value.split(':')
    if (parts.size < 2 || !NAME.matches(parts[0]) || !NAME.matches(parts[1])) continue
    val versionRange = parts.getOrNull(2)?.substringBefore('@')?.let {
      val start = content.range.first + parts[0].length + parts[1].length + 2
      TextRange(start, start + it.length)
    }
    val version = versionRange?.substring(text)?.takeIf { it.isNotEmpty() && '$' !in it }
    result += GradleDeclaration(m.groupValues[1], parts[0], parts[1], version, TextRange(content.range.first, content.range.last + 1), versionRange)
  }
  for (m in MAP_NOTATION.findAll(text)) {
    val versionGroup = m.groups[7]
    val version = versionGroup?.value?.takeIf { '$' !in it }
    result += GradleDeclaration(m.groupValues[1], m.groupValues[3], m.groupValues[5], version,
                                TextRange(m.groups[2]!!.range.first, m.range.last + 1), versionGroup?.let { TextRange(it.range.first, it.range.last + 1) })
  }
  return result.sortedBy { it.range.startOffset }
}

/** The line that declares a dependency in a Gradle script, as an element for insertion: [kotlin] for *.kts. */
fun gradleDeclarationLine(configuration: String, coordinates: String, kotlin: Boolean) =
  if (kotlin) "    $configuration(\"$coordinates\")\n" else "    $configuration '$coordinates'\n"

/** A GradleFile for build.gradle and build.gradle.kts, else null. */
fun gradlePsiFile(project: Project, file: VirtualFile): PsiFile? = if (file.name in GRADLE_BUILD_FILES) GradleFile(project, file) else null
