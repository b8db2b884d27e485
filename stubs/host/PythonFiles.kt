// Host stand-in for the host's Python support: which PSI file the Python languages give a file.
// The host's PsiManager asks this first for every file it opens.
package host

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.requirements.RequirementsFile

/** A RequirementsFile for requirements.txt (and requirements-*.txt / *-requirements.txt), a PyFile for *.py, else null. */
fun pythonPsiFile(project: Project, file: VirtualFile): PsiFile? {
  if (file.isDirectory) return null
  val name = file.name
  return when {
    name == "requirements.txt" || (name.endsWith(".txt") && name.startsWith("requirements")) || name.endsWith("-requirements.txt") ->
      RequirementsFile(project, file)
    name.endsWith(".py") -> PyFile(project, file)
    else -> null
  }
}
