/*
 * Reads the require and require-dev entries of a composer.json file and pairs each with the
 * version that ComposerConfigUtils reports for the same package name. Declarations point at each
 * entry's version string literal, and version updates replace that literal inside a write action.
 * Module-based methods look up the module's Composer file through ComposerUtils inside a read
 * action, then hand the file to the file-based methods.
 */
package com.intellij.packageChecker.php

import com.intellij.json.psi.JsonElementGenerator
import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.psi.PsiFile
import com.jetbrains.php.composer.ComposerConfigUtils
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/**
 * The project is needed only to create replacement JSON literals when a version is updated.
 */
class ComposerBuildFileProvider(val project: Project) : BuildFileProvider {
  override val id: String = "composer.json"

  override fun supports(file: PsiFile): Boolean = file.name == "composer.json"

  override fun supports(module: Module): Boolean = ComposerUtils.findComposerVirtualFile(module) != null

  /**
   * Each entry from the config becomes a php-typed Package with the config's name and version,
   * built under a read action.
   */
  override fun importedPackages(file: PsiFile): List<Package> =
    ReadAction.compute<List<Package>, RuntimeException> {
      val configDependencyPackages = ComposerConfigUtils.getInstalledPackagesFromConfig(file.virtualFile)
      configDependencyPackages.map { Package(type = PackageType.php, name = it.name, version = it.version) }
    }

  override fun importedPackages(module: Module): List<Package> = ReadAction.compute<List<Package>, RuntimeException> {
    // A module without a Composer file yields an empty list.
    ComposerUtils.findComposerPsiFile(module)?.let(::importedPackages) ?: emptyList()
  }


  /**
   * The version comes from the config list, not from the constraint text in the file, and each
   * declaration's range is relative to its literal.
   */
  override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> {
    val configDependencyPackages = ComposerConfigUtils.getInstalledPackagesFromConfig(file.virtualFile)

    if (file !is JsonFile) return emptyList()

    // Only a file whose first child is a JSON object is scanned; anything else yields no
    // declarations.
    val obj = file.children.firstOrNull() as? JsonObject ?: return emptyList()
    val dependencyProperties = obj.propertyList.filter { it.name == "require" || it.name == "require-dev" }

    return dependencyProperties.flatMap { prop ->
      prop.value?.children?.filterIsInstance<JsonProperty>()?.mapNotNull { dependencyProperty ->
        val packageName = dependencyProperty.name
        // Entries whose value is not a string literal, or whose literal has more than one text
        // fragment, are skipped.
        if (dependencyProperty.value !is JsonStringLiteral || (dependencyProperty.value as JsonStringLiteral).textFragments.size != 1) return@mapNotNull null
        // Names absent from the config list are dropped, and if a name appears twice there, the
        // first match wins.
        val configDependency = configDependencyPackages.firstOrNull { it.name == packageName } ?: return@mapNotNull null
        val packageNameIndex = dependencyProperty.text?.indexOf(packageName) ?: return@mapNotNull null
        if (packageNameIndex == -1) return@mapNotNull null

        // The range spans the whole literal, quotes included; for "^1.2", textLength is 6, giving
        // 0..6.
        PackageDeclaration(Package(type = PackageType.php, name = packageName, version = configDependency.version),
                           dependencyProperty.value as JsonStringLiteral, TextRange(0, (dependencyProperty.value as JsonStringLiteral).textLength))
      } ?: emptyList()
    }


  }

  override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
    if (file.name != "composer.json" || file !is JsonFile) return

    val obj = file.children.firstOrNull() as? JsonObject ?: return
    val dependencyProperties = obj.propertyList.filter { it.name == "require" || it.name == "require-dev" }
    if (dependencyProperties.isEmpty()) return


    val requiredProperties = dependencyProperties.flatMap { prop ->
      prop.value?.children?.filterIsInstance<JsonProperty>() ?: return@flatMap emptyList<JsonProperty>()
    }
    // If a package appears in both sections, the one that comes first in the file is updated.
    val packageDeclaration: JsonProperty = requiredProperties.firstOrNull { it.name == pkg.name } ?: return

    ApplicationManager.getApplication().runWriteAction(Runnable {
      // A non-string value is left unchanged.
      val jsonStringLiteral = (packageDeclaration.value as? JsonStringLiteral) ?: return@Runnable
      val generator = JsonElementGenerator(project)
      val newValue = generator.createStringLiteral(version)
      jsonStringLiteral.replace(newValue)
    })
  }

  override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) {
    // The file lookup runs inside a read action; the update's write action runs after it.
    val file = ReadAction.compute<PsiFile?, RuntimeException> {
      ComposerUtils.findComposerPsiFile(module)
    }
    // If the module has no Composer file, nothing happens.
    if (file != null) {
      updatePackageDeclaration(file, pkg, version)
    }
  }

  override fun declarePackage(module: Module, pkg: Package) {}

  override fun declarePackage(file: PsiFile, pkg: Package) {}

  /**
   * The pkgs argument is not used, and every imported package maps to an empty list.
   */
  override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> =
    importedPackages(file).associateWith { emptyList<Package>() }
}
