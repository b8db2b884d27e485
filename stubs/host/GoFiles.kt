// Host stand-in for the host's Go modules language: go.mod files get Go modules PSI.
package host

import com.goide.vgo.mod.psi.VgoFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

fun goPsiFile(project: Project, file: VirtualFile): PsiFile? = if (file.name == "go.mod") VgoFile(project, file) else null
