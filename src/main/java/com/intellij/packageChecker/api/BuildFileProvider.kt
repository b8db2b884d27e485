/*
 * Defines the extension contract that lets each build system plug into the package checker. A
 * provider says whether it handles a file or module, lists imported packages and declared
 * dependencies, and edits or adds package declarations. Implementations are found through the
 * project-level extension point in the companion.
 */
package com.intellij.packageChecker.api

import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiFile
import org.jetbrains.security.package_.Package

interface BuildFileProvider {

    val id: String

    fun supports(file: PsiFile): Boolean

    fun importedPackages(file: PsiFile): List<Package>

    fun importedPackages(module: Module): List<Package>

    fun declaredDependencies(file: PsiFile): List<PackageDeclaration>

    fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String)

    fun updatePackageDeclaration(module: Module, pkg: Package, version: String)

    fun declarePackage(file: PsiFile, pkg: Package)

    fun declarePackage(module: Module, pkg: Package)

    fun supports(module: Module): Boolean

    fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>>

    /**
     * Defaults to no roots, so module-level callers get an empty map unless a provider overrides
     * it.
     */
    fun getRoots(module: Module): Map<Package, List<Package>> = emptyMap()

    fun supportsFixes(): Boolean = true

    companion object {
        val EP_NAME: ProjectExtensionPointName<BuildFileProvider> =
            ProjectExtensionPointName("com.intellij.packageChecker.buildFileProvider")
    }
}
