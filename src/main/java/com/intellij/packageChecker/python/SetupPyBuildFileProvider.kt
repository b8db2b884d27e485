/*
 * Connects setup.py files to the package checker. Requirements are read through the owning module,
 * and a package is updated by replacing its requirement string literal.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.psi.PyElementGenerator
import com.jetbrains.python.psi.PyStringLiteralExpression
import org.jetbrains.security.package_.Package

class SetupPyBuildFileProvider(project: Project) : PythonBuildFileProvider(project) {
    override fun moduleScript(module: Module): PsiFile? = PyPackageUtil.findSetupPy(module)
    override fun getRequirementsFromFile(file: PsiFile): List<PyRequirement> {
        val moduleByFile = ModuleUtilCore.findModuleForFile(file) ?: return emptyList()
        return PyPackageUtil.findSetupPyRequires(moduleByFile).orEmpty()
    }

    override fun supports(file: PsiFile): Boolean = file.name == "setup.py"

    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
        // Only a declaration whose PSI is a string literal can be updated; any other declaration
        // is left unchanged.
        val str = declaredDependencies(file)
            .firstOrNull { it.pkg == pkg }
            ?.psiElement as? PyStringLiteralExpression ?: return
        ApplicationManager.getApplication().runWriteAction {
            // The whole literal is rebuilt as an exact pin, so package requests with version
            // 2.31.0 becomes requests==2.31.0, and any other specifiers or extras in the old
            // string are dropped.
            val newVersionLiteral = PyElementGenerator.getInstance(project).createStringLiteralFromString("${pkg.name}==$version")
            str.replace(newVersionLiteral)
        }
    }

    override val id: String
        get() = "setup.py"
}
