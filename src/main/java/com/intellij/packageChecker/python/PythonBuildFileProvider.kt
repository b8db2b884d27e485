/*
 * Turns the requirements declared in Python build files into checker packages and declarations by
 * matching each requirement against the installed packages that PyPIProjectDependenciesModel
 * reports. Subclasses supply the parsing (getRequirementsFromFile) and the file that stands for a
 * module (moduleScript); every lookup path starts from those two. Matched requirements use the
 * installed name and version, and unmatched ones fall back to the declared name and first version
 * spec. The declare and update methods do nothing, and module-level imports are always empty.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.ProjectDependenciesModel
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.python.packaging.PyPackage
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.psi.PyCallExpression
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/**
 * Abstract class providing common implementation for Python platform build file providers.
 */
abstract class PythonBuildFileProvider(protected val project: Project) : BuildFileProvider {

    /**
     * Returns the module owning the file, logging a warning when there is none so callers only see
     * null.
     */
    private fun getModule(file: PsiFile) = ModuleUtilCore.findModuleForFile(file).also {
        if (it == null) {
            thisLogger().warn("Not a Python module by file: ${file.name}")
        }
    }

    /**
     * Parses the file into requirements; an empty list makes the lookups below return empty
     * results straight away.
     */
    abstract fun getRequirementsFromFile(file: PsiFile): List<PyRequirement>
    /**
     * Returns null when the module has no build file, which makes supports false and module
     * lookups empty.
     */
    abstract fun moduleScript(module: Module): PsiFile?

    /**
     * Get the packages declared in a file [file].
     */
    override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> {
        val allDeclaredRequirements = getRequirementsFromFile(file)
        if (allDeclaredRequirements.isEmpty()) {
            return emptyList()
        }
        return allDeclaredRequirements.getPackageDeclarationsFromReqs(file)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun declaredDependencies(module: Module): List<PackageDeclaration> {
        // The module path only delegates to the file overload through the module's script.
        val script = moduleScript(module)
        if (script != null) {
            ProgressManager.checkCanceled()
            return declaredDependencies(script)
        }
        return emptyList()
    }

    override fun supports(module: Module): Boolean {
        return moduleScript(module) != null
    }

    /**
     * Returns a map with root packages (dependencies directly declared in a build file)
     * mapped to a list of their dependencies; no dependencies are resolved here, so each list is empty.
     */
    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
        // The pkgs argument is not used; keys come only from the file's matched imported packages.
        return importedPackages(file).associateWith { emptyList() }
    }

    /**
     * Declaring and updating packages is not supported, so these overrides leave files and modules
     * unchanged.
     */
    override fun declarePackage(file: PsiFile, pkg: Package) {}

    override fun declarePackage(module: Module, pkg: Package) {}

    /**
     * Get list of packages imported to a file that match its declared requirements.
     */
    override fun importedPackages(file: PsiFile): List<Package> {
        val allDeclaredRequirements = getRequirementsFromFile(file)
        if (allDeclaredRequirements.isEmpty()) {
            return emptyList()
        }
        // Pairs each requirement with its installed package, or with null when none matches.
        val allImported = getMatchingImported(allDeclaredRequirements)
        if (allImported.isEmpty()) {
            return emptyList()
        }
        return allImported.getPackagesFromMatchingImported()
    }

    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {}

    override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) {}

    override fun importedPackages(module: Module): List<Package> {
        return emptyList()
    }

    fun getMatchingImported(requirements: List<PyRequirement>): List<Pair<PyRequirement, PyPackage?>> {
        // findExtensionOrFail throws when the PyPI dependencies model extension is not registered
        // for the project.
        val allImported = ProjectDependenciesModel.EP_NAME.findExtensionOrFail(PyPIProjectDependenciesModel::class.java, project).importedPackages
        return requirements.map {
            ProgressManager.checkCanceled()
            // singleOrNull gives null both when no installed package matches and when several do,
            // so an ambiguous match counts as unmatched.
            it to allImported.singleOrNull { pyPackage ->
                pyPackage.matches(it)
            }
        }
    }

    private fun List<Pair<PyRequirement, PyPackage?>>.getPackagesFromMatchingImported(): List<Package> {
        // Requirements without an installed match are dropped rather than given a fallback
        // version.
        return mapNotNull { (_, pack) ->
            ProgressManager.checkCanceled()
            pack?.let {
                ProgressManager.checkCanceled()
                getPackageFromPyPackage(it)
            }
        }
    }

    private fun List<PyRequirement>.getPackageDeclarationsFromReqs(file: PsiFile): List<PackageDeclaration> {
        return getMatchingImported(this).map {
            ProgressManager.checkCanceled()
            // Assumes every requirement carries at least one install option; first() throws on an
            // empty list.
            val requirementLiteral = it.first.installOptions.first()
            val psiElement = getPsiElementForRequirementLiteral(file, requirementLiteral)
            // The range is relative to the element's own text, e.g. element text "requests>=2.0"
            // and literal "requests>=2.0" give offset 0 and range 0 to 13.
            val textRange = if (file.isPythonBuildFile()) {
                val elementText = psiElement.text
                val packageOffset = elementText.indexOf(requirementLiteral)
                if (packageOffset != -1) TextRange(packageOffset, packageOffset + requirementLiteral.length) else null
            } else { null }
            // Unmatched requirements keep the declared name and the first version spec, or
            // "0.0.0-ANY" when no spec exists.
            val pkg = it.second?.let { pyPackage ->
                getPackageFromPyPackage(pyPackage)
            } ?: Package(PackageType.pypi, version = it.first.versionSpecs.firstOrNull()?.version ?: "0.0.0-ANY", name = it.first.name)
            PackageDeclaration(pkg, psiElement, textRange)
        }
    }

    private fun getPsiElementForRequirementLiteral(file: PsiFile, requirementLiteral: String): PsiElement {
        // Takes the first top-level non-comment element whose text contains the literal, otherwise
        // the whole file.
        val initialPsiElement = file.children.firstOrNull { it !is PsiComment && it.text.contains(requirementLiteral) }
            ?: file
        // In setup.py, narrows to the install_requires argument entry of a setup() call inside
        // that element, keeping the wider element if any step finds nothing.
        if (file.name == "setup.py") {
            val setup = initialPsiElement.children.filterIsInstance<PyCallExpression>().firstOrNull { callExpression ->
                callExpression.callee?.let { it.name == "setup" } ?: false
            }
            return setup?.let { it.getKeywordArgument("install_requires") }?.let {
                it.children.firstOrNull { requirementExpression -> requirementExpression.text.contains(requirementLiteral) }
            } ?: initialPsiElement
        }
        return initialPsiElement
    }

    private fun PsiFile.isPythonBuildFile(): Boolean {
        // Only these two file names get a text range in a declaration.
        return name in listOf("requirements.txt", "setup.py")
    }

    companion object {
        fun getPackageFromPyPackage(pyPackage: PyPackage): Package {
            return Package(PackageType.pypi, name = pyPackage.name, version = pyPackage.version)
        }

        /**
         * Builds one dependency per requirement, whether or not it matched, with the same fallback
         * version and no transitive dependencies.
         */
        fun getDependenciesFromMatchingImported(matchingImported: List<Pair<PyRequirement, PyPackage?>>): List<Dependency> = matchingImported.map {
            ProgressManager.checkCanceled()
            val rootPackage = it.second?.let { pyPackage ->
                getPackageFromPyPackage(pyPackage)
            } ?: Package(PackageType.pypi, version = it.first.versionSpecs.firstOrNull()?.version ?: "0.0.0-ANY", name = it.first.name)
            Dependency(rootPackage, emptySet())
        }
    }
}
