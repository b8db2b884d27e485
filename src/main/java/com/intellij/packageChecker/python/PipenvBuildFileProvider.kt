/*
 * Reads Pipenv projects: the Pipfile's TOML tables "packages" and "dev-packages" name the declared
 * dependencies, while the sibling Pipfile.lock, reparsed as JSON, supplies locked versions from
 * its "default" and "develop" sections. Declared dependencies are the locked packages whose names
 * also appear as Pipfile keys, each paired with its Pipfile entry. Version updates rewrite a
 * Pipfile entry's value inside a write action, after any lookup done under a read action.
 * Dependency roots combine the lock contents with requirement metadata from the module's Python
 * SDK.
 */
package com.intellij.packageChecker.python

import com.intellij.json.psi.JsonElementGenerator
import com.intellij.json.psi.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.packageChecker.PackagesInterner
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.util.PsiHelperUtil
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.PsiPlainTextFileImpl
import com.jetbrains.python.extensions.toPsi
import com.jetbrains.python.sdk.getBaseDir
import com.intellij.openapi.module.ModuleUtilCore
import com.jetbrains.python.packaging.PyPackageManager
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.pipenv.getPipFile
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.toml.lang.psi.TomlFile
import org.toml.lang.psi.TomlTable

class PipenvBuildFileProvider(val project: Project) : BuildFileProvider {
  override val id: String = "python-pipenv-build-file"
  internal val PIPENV_PACKAGES_TABLE_NAME: String = "packages"
  internal val PIPENV_DEV_PACKAGES_TABLE_NAME: String = "dev-packages"
  private val PIPENV_LOCK_PACKAGES_NODE_NAME: String = "default"
  private val PIPENV_LOCK_DEV_PACKAGES_NODE_NAME: String = "develop"
  private val PIPENV_LOCK_VERSION_NODE_NAME: String = "version"

  override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> {
    return ReadAction.compute<List<PackageDeclaration>, RuntimeException> {
      // Only a TOML file named exactly Pipfile qualifies, and without a Pipfile.lock in the same
      // directory nothing is returned, because versions come only from the lock.
      if (file.name != "Pipfile" || file !is TomlFile) return@compute emptyList()
      val pipenvLockFile = file.parent?.findFile("Pipfile.lock") as? PsiPlainTextFileImpl
                           ?: return@compute emptyList()
      // Keys are compared as exact text, so "Requests" in the Pipfile does not match "requests" in
      // the lock; for a name in both tables, associateBy keeps the entry seen last.
      val declaredDependencies = file.children
        .asSequence()
        .filterIsInstance<TomlTable>()
        .filter { it.header.key?.text == PIPENV_PACKAGES_TABLE_NAME || it.header.key?.text == PIPENV_DEV_PACKAGES_TABLE_NAME }
        .flatMap { it.entries }
        .associateBy { entry -> entry.key.text }

      if (declaredDependencies.isEmpty()) {
        return@compute emptyList()
      }
      return@compute importedPackages(pipenvLockFile)
        .filter { declaredDependencies.containsKey(it.name) }
        .map { pkg ->
          val element = declaredDependencies[pkg.name]!!
          // The range spans the whole key/value entry, measured from the entry's own start.
          PackageDeclaration(pkg, element, TextRange(0, element.textLength))
        }
    }
  }

  override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
    if (file.name != "Pipfile" || file !is TomlFile) return

    // The first entry whose key text equals the package name is taken, searching both tables in
    // file order; with no match nothing is written.
    val targetPsiElement =
      file
        .children
        .asSequence()
        .filterIsInstance<TomlTable>()
        .filter { it.header.key?.text == PIPENV_PACKAGES_TABLE_NAME || it.header.key?.text == PIPENV_DEV_PACKAGES_TABLE_NAME }
        .flatMap { it.entries }
        .firstOrNull { it.key.text == pkg.name }
        ?: return
    // The whole value becomes a quoted string without a "==" prefix, so requests = "==2.0" updated
    // to "2.31" reads requests = "2.31", and a table-form value is replaced by that string.
    val versionToReplace = targetPsiElement.value ?: return

    ApplicationManager.getApplication().runWriteAction {
      PsiHelperUtil.makePsiElementFromText("\"$version\"", project)?.let {
        versionToReplace.replace(it)
      }
    }
  }

  override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) {
    // The file is found under a read action; the update's write action runs after it.
    val file = ReadAction.compute<TomlFile?, RuntimeException> {
      module.getPipFile()?.toPsi(project) as? TomlFile
    } ?: return
    updatePackageDeclaration(file, pkg, version)
  }

  override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
    // The pkgs argument is not consulted; every imported package maps to the locked packages that require
    // it, as the installed packages' metadata tells (Pipfile.lock does not record them).
    val installed = PythonSdkUtil.findPythonSdk(ModuleUtilCore.findModuleForFile(file))?.let { PyPackageManager.getInstance(it).packages }.orEmpty()
    // Installed names are lowercased as map keys, so metadata for "Django" is found under
    // "django".
    return dependencyRoots(importedPackages(file), installed.associate { it.name.lowercase() to it.requirements.map { r -> r.name } })
  }

  override fun importedPackages(module: Module): List<Package> {
    return ReadAction.compute<List<Package>, RuntimeException> {
      val file = module.getPipFile()?.toPsi(project) as? TomlFile ?: return@compute emptyList()
      importedPackages(file)
    }
  }

  override fun importedPackages(file: PsiFile): List<Package> {
    return ReadAction.compute<List<Package>, RuntimeException> {
      if (file.name != "Pipfile" && file.name != "Pipfile.lock") {
        return@compute emptyList()
      }
      val pipenvLockFile = if (file.name == "Pipfile") {
        file.parent?.findFile("Pipfile.lock") as? PsiPlainTextFileImpl ?: return@compute emptyList()
      } else {
        file as? PsiPlainTextFileImpl ?: return@compute emptyList()
      }
      // The lock is held as plain text, so its text is parsed again into a temporary JSON file
      // that can be walked as objects and properties.
      val pipenvJsonLockFile = JsonElementGenerator(project).createDummyFile(pipenvLockFile.text)
      val packageInterner = PackagesInterner.getInstance(project)
      // Only the first top-level JSON object is read, and only its "default" and "develop" members
      // that are themselves objects.
      return@compute pipenvJsonLockFile.children.filterIsInstance<JsonObject>().firstOrNull()?.propertyList?.let {
        it.filter { prop -> prop.name == PIPENV_LOCK_PACKAGES_NODE_NAME || prop.name == PIPENV_LOCK_DEV_PACKAGES_NODE_NAME }.mapNotNull { prop ->
          prop.value as? JsonObject
        }.map { prop ->
          prop.propertyList
        }.flatten().mapNotNull { prop ->
          val name = prop.name
          // An entry without a "version" property is skipped rather than reported without a
          // version.
          val version = (prop.value as? JsonObject)?.propertyList?.firstOrNull { it.name == PIPENV_LOCK_VERSION_NODE_NAME }?.value?: return@mapNotNull null
          // Quotes and "==" are stripped, so "\"==2.31.0\"" becomes 2.31.0; interning lets equal
          // packages share one instance.
          packageInterner.intern(Package(PackageType.pypi, null, name, version.text.replace("\"", "").replace("==", "")))
        }
      } ?: emptyList()
    }
  }

  override fun declarePackage(file: PsiFile, pkg: Package) { }

  override fun declarePackage(module: Module, pkg: Package) { }

  override fun supports(file: PsiFile): Boolean {
    // Only the name is checked here, while importedPackages also accepts Pipfile.lock.
    return file.name == "Pipfile"
  }

  override fun supports(module: Module): Boolean {
    return ReadAction.compute<Boolean, RuntimeException> {
      // Only the module's base directory is searched, not its subdirectories.
      module.getBaseDir()?.findChild("Pipfile") != null
    }
  }
}
