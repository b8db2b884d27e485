/*
 * Builds a dependency model of npm projects for a package checker, turning each node_modules
 * directory that has a package.json beside it into a module model of the packages declared there.
 * Declared dependencies come from the production and dev sections of package.json, with versions
 * taken from the installed package when one is found. The model refreshes on every package.json
 * change and runs a workspace watch in its own coroutine scope. Installed packages can also be
 * listed directly by scanning node_modules folders.
 */
package com.intellij.packageChecker.javascript

import com.intellij.javascript.nodejs.NodeModuleSearchUtil
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager
import com.intellij.javascript.nodejs.packageJson.NodeInstalledPackageFinder
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

class NpmProjectDependenciesModel(val project: Project) : ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName(NpmProjectDependenciesModel::class.java.name)), Disposable {
  init {
    // Connecting with this model as parent ties the subscription to the model's lifetime.
    project.messageBus
      .connect(this)
      .subscribe(PackageJsonFileManager.CHANGES_TOPIC, PackageJsonFileManager.PackageJsonChangesListener {
        refresh(project)
      })

    coroutineScope.launch(block = NpmProjectDependenciesModelWorkspaceWatch(this))

    // Registering under the project's package-checker disposable makes this model, and the
    // connection above, go away with it.
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    init()
  }

  /**
   * Starts empty.
   */
  internal var importedPackages: List<Package> = emptyList()

  override fun getAllModules(): Iterable<MutableModuleModel> {
      return ReadAction.compute<List<MutableModuleModel>, RuntimeException> {
        NodeModulesDirectoryManager.getInstance(project).nodeModulesDirs.mapNotNull {
          // Every model is bound to the project's first module, whatever folder it comes from; a
          // project with no modules yields no models.
          val module = ModuleManager.getInstance(project).modules.firstOrNull() ?: return@mapNotNull null

          // The folder holding node_modules is treated as the package root, and its name becomes
          // the model's name.
          val folderWithNodeModules = it.parent ?: return@mapNotNull null
          val buildFile = PackageJsonUtil.findChildPackageJsonFile(folderWithNodeModules) ?: return@mapNotNull null
          val psiFile = buildFile.findPsiFile(project) ?: return@mapNotNull null

          // Declared packages are wrapped with an empty set, and duplicates collapse in toSet
          // below.
          val dependencies = declaredDependencies(psiFile).map { Dependency(it.pkg, emptySet()) }

          MutableModuleModel(folderWithNodeModules.name, module, buildFile, dependencies.toSet(), project)
        }
      }
    }

  /**
   * True as soon as any node_modules directory has a package.json in its parent; the parameter
   * shadows the project property.
   */
  override fun supports(project: Project): Boolean = ReadAction.compute<Boolean, RuntimeException> {
    NodeModulesDirectoryManager.getInstance(project).nodeModulesDirs.any {
      PackageJsonUtil.findChildPackageJsonFile(it.parent) != null
    }
  }

  /**
   * findExtensionOrFail throws if no NpmBuildFileProvider extension is registered.
   */
  override fun supports(psiFile: PsiFile): Boolean = BuildFileProvider.EP_NAME.findExtensionOrFail(NpmBuildFileProvider::class.java, project).supports(psiFile)

  override fun supports(module: Module): Boolean = BuildFileProvider.EP_NAME.findExtensionOrFail(NpmBuildFileProvider::class.java, project).supports(module)

  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
    // Any file that is not a package.json yields no declarations.
    val packageJson = PackageJsonUtil.asPackageJsonFile(psiFile) ?: return emptyList()

    val finder = NodeInstalledPackageFinder(project, packageJson.virtualFile)
    val dependencies = PackageJsonUtil.getDependencies(packageJson, PackageJsonUtil.PROD_DEV_DEPENDENCIES)
    return dependencies.mapNotNull mapping@{ jsonProperty ->
      if (jsonProperty.nameElement !is JsonStringLiteral) return@mapping null

      // Only plain string values split into a single text fragment are kept, e.g. "lodash":
      // "^4.17.0"; an object or number value is skipped.
      val literal = jsonProperty.value as? JsonStringLiteral ?: return@mapping null
      if (literal.textFragments.size != 1)
        return@mapping null

      val pkg: Package
      val libraryPackageName = jsonProperty.name
      val libraryPackage = finder.findInstalledPackage(libraryPackageName)
      // A package that is not installed, or whose installed version is unknown, gets the version
      // "0.0.0-ANY".
      if (libraryPackage == null) {
        pkg = Package(PackageType.npm, null, libraryPackageName, "0.0.0-ANY")
      } else {
        pkg = Package(PackageType.npm, null, libraryPackageName, libraryPackage.version?.rawVersion ?: "0.0.0-ANY")
      }

      // The property is skipped if its own text does not contain the package name.
      val index = jsonProperty.text.indexOf(libraryPackageName)
      if (index == -1)
        return@mapping null
      // The range covers the whole value literal in its own coordinates, quotes included: for
      // "^4.17.0" that is 0 to 9.
      val declarationRange = TextRange(0, literal.textLength)

      PackageDeclaration(pkg, literal, declarationRange)
    }
  }

  /**
   * Finds the module's package.json through the build file provider inside a read action; a module
   * without one yields an empty list.
   */
  override fun declaredDependencies(module: Module): List<PackageDeclaration> = ReadAction.compute<List<PackageDeclaration>, RuntimeException> {
    BuildFileProvider.EP_NAME
      .findExtensionOrFail(NpmBuildFileProvider::class.java, project).moduleScript(module)
      ?.let { declaredDependencies(it) }
    ?: emptyList()
  }

  /**
   * Library dependencies use the same packages and versions as the declarations.
   */
  override fun libraryDependencies(module: Module): List<LibraryDependency> {
    return declaredDependencies(module).map { NpmLibraryDependency(it.pkg) }
  }

  override fun copyModule(
    module: MutableModuleModel,
    newDependencies: Iterable<Dependency>,
  ): MutableModuleModel {
    return module.withDependencies(newDependencies)
  }

  /**
   * Looks for package.json directly in the guessed module directory; null if either is missing.
   */
  private fun findBuildFile(module: Module): VirtualFile? {
    val moduleRootDir = ProjectUtil.guessModuleDir(module) ?: return null
    return PackageJsonUtil.findChildPackageJsonFile(moduleRootDir)
  }

  /**
   * JvmName keeps this function's JVM name apart from the getter of the importedPackages property.
   */
  @JvmName("readImportedPackages") internal fun getImportedPackages(): List<Package> {
    val nodeModulesDirs = NodeModulesDirectoryManager.getInstance(project).nodeModulesDirs
    // Scoped packages (@scope/name) live one directory deeper
    val dependencyRoots = nodeModulesDirs.flatMap {
      // Scoped packages live one level deeper, so a scope directory contributes its children, e.g.
      // node_modules/@types/node.
      it.children.flatMap { if (NodeModuleSearchUtil.isScopeDir(it)) it.children.toList() else listOf(it) }
    }
    val dependencyPackageJsons = dependencyRoots.mapNotNull { PackageJsonUtil.findChildPackageJsonFile(it) }
    // Invalid package.json files are dropped before their data is read.
    val nodeModulePackageJsonData = dependencyPackageJsons.mapNotNull { if (!it.isValid) null else PackageJsonData.getOrCreate(it) }
    return nodeModulePackageJsonData.mapNotNull {
      // Packages lacking either a name or a version are left out.
      val name = it.name ?: return@mapNotNull null
      val version = it.version ?: return@mapNotNull null
      Package(PackageType.npm, null, name, version.rawVersion)
    }
  }
}
