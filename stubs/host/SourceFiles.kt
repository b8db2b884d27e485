// Host stand-in for the host's JavaScript and Go languages: .js files get JS PSI, .go files Go PSI.
package host

import com.goide.psi.GoFile
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

fun sourcePsiFile(project: Project, file: VirtualFile): PsiFile? = when {
  file.isDirectory -> null
  file.name.endsWith(".js") -> JSFile(project, file)
  file.name.endsWith(".go") -> GoFile(project, file)
  else -> null
}
