/*
 * Connects requirements.txt files to the package checker. It finds a module's requirements.txt,
 * reports its requirements and rewrites the version of a declared package in place. Reading goes
 * through the module that owns the file rather than the file's own text. Writing edits the PSI of
 * the matched declaration inside a write action.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.util.PsiHelperUtil
import com.intellij.psi.PsiFile
import com.jetbrains.python.extensions.toPsi
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.requirements.RequirementsFile
import com.jetbrains.python.requirements.psi.impl.NameReqImpl
import org.jetbrains.security.package_.Package

class RequirementsTxtBuildFileProvider(project: Project) : PythonBuildFileProvider(project) {
    override fun moduleScript(module: Module): PsiFile? = PyPackageUtil.findRequirementsTxt(module)?.toPsi(project) as PsiFile?
    override fun getRequirementsFromFile(file: PsiFile): List<PyRequirement> {
        // The requirements come from the owning module's requirements.txt, so a file outside any
        // module yields an empty list.
        val moduleByFile = ModuleUtilCore.findModuleForFile(file) ?: return emptyList()
        return PyPackageUtil.getRequirementsFromTxt(moduleByFile).orEmpty()
    }

    /**
     * Matching is by exact name, so a file such as requirements-dev.txt is not supported.
     */
    override fun supports(file: PsiFile): Boolean = file.name == "requirements.txt"

    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
        if (file !is RequirementsFile) return
        // Only the first declaration of the package is changed. If its PSI is not a NameReqImpl or
        // it has no version spec, the method does nothing.
        val packageVersionDeclaration = (declaredDependencies(file)
            .firstOrNull { it.pkg == pkg }
            ?.psiElement as? NameReqImpl)
            ?.versionspec ?: return
        val versionStatement = packageVersionDeclaration.versionOneList
            .first()
            ?.versionStmt ?: return
        ApplicationManager.getApplication().runWriteAction {
            // The replacement element is built from the bare version text inside the write action,
            // and a null result leaves the file unchanged.
            val newVersionStatement = PsiHelperUtil.makePsiElementFromText(version, project) ?: return@runWriteAction
            versionStatement.replace(newVersionStatement)
        }
    }
    override val id: String
        get() = "python-requirements"
}
