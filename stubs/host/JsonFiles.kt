// Host stand-in for the host's JSON language: which files get JSON PSI (*.json and composer.lock).
package host

import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.parseJson
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class JsonPsiFile(project: Project, file: VirtualFile) : TextPsiFile(project, file), JsonFile {
  override fun parse(): List<PsiElement> = parseJson(this, text)
}

fun jsonPsiFile(project: Project, file: VirtualFile): PsiFile? =
  if (file.extension == "json" || file.name == "composer.lock") JsonPsiFile(project, file) else null
