// Stand-in for the host's Python support: a module's requirements.txt and setup.py, read from the
// module's folder on disk.
package com.jetbrains.python.packaging

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.sdk.getBaseDir

object PyPackageUtil {
  const val REQUIREMENTS_TXT = "requirements.txt"
  const val SETUP_PY = "setup.py"

  /** requirements.txt in the module's folder, or null. */
  @JvmStatic
  fun findRequirementsTxt(module: Module): VirtualFile? = module.getBaseDir()?.findChild(REQUIREMENTS_TXT)?.takeUnless { it.isDirectory }

  /**
   * The requirements of the module's requirements.txt, null when it has none. Blank, comment and option
   * lines (`-r`, `-e`, `--index-url` …) and URL/path lines are skipped; trailing comments and environment
   * markers are not part of a requirement.
   */
  @JvmStatic
  fun getRequirementsFromTxt(module: Module): List<PyRequirement>? =
    findRequirementsTxt(module)?.let { PyRequirementParser.parseText(it.readText()) }

  /** The module's setup.py as a Python file, or null. */
  @JvmStatic
  fun findSetupPy(module: Module): PyFile? {
    val file = module.getBaseDir()?.findChild(SETUP_PY)?.takeUnless { it.isDirectory } ?: return null
    val psi = runCatching { PsiManager.getInstance(module.project).findFile(file) }.getOrNull()
    return psi as? PyFile ?: PyFile(module.project, file)
  }

  /** The string items of `install_requires` of the setup(...) call in the module's setup.py, null without setup.py. */
  @JvmStatic
  fun findSetupPyRequires(module: Module): List<PyRequirement>? {
    val setupPy = findSetupPy(module) ?: return null
    return setupPy.findSetupCallRequires().mapNotNull { PyRequirementParser.parseLine(it) }
  }
}
