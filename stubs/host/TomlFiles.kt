// Host stand-in for the host's TOML support: which files get TOML PSI. The host's PsiManager asks this
// for every file it opens.
package host

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.toml.lang.psi.TomlFile

/** A TomlFile for *.toml, Pipfile and poetry.lock, else null. */
fun tomlPsiFile(project: Project, file: VirtualFile): PsiFile? =
  if (file.extension == "toml" || file.name == "Pipfile" || file.name == "poetry.lock") TomlFile(project, file) else null
