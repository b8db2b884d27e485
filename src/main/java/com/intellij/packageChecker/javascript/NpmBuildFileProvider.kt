/*
 * Serves package.json files to the package checker. Declarations and imported packages come from
 * the npm dependency model, which is looked up afresh through the extension point on each access.
 * Updates rewrite a version string inside a write action, and declaring a new package does
 * nothing. getRoots walks installed packages breadth-first from each declared package, tying every
 * transitive install back to the declared packages it comes from.
 */
package com.intellij.packageChecker.javascript

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.packageJson.NodeInstalledPackage
import com.intellij.javascript.nodejs.packageJson.NodeInstalledPackageFinder
import com.intellij.json.psi.JsonElementGenerator
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.ProjectDependenciesModel
import com.intellij.psi.PsiFile
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/**
 * package.json: the declarations come from the npm dependency model, the imported packages from the
 * installed node_modules, and a transitive package's roots from the installed packages' own
 * dependencies.
 */
class NpmBuildFileProvider(private val project: Project) : BuildFileProvider {
  override val id: String = "npm"

  /**
   * Fails when no NpmProjectDependenciesModel is registered for the project.
   */
  private val model: NpmProjectDependenciesModel
    get() = ProjectDependenciesModel.EP_NAME.findExtensionOrFail(NpmProjectDependenciesModel::class.java, project)

  override fun supports(file: PsiFile): Boolean = PackageJsonUtil.asPackageJsonFile(file) != null

  override fun supports(module: Module): Boolean = moduleScript(module) != null

  /** The package.json in the module's folder. */
  fun moduleScript(module: Module): PsiFile? =
    PackageJsonUtil.findChildPackageJsonFile(ProjectUtil.guessModuleDir(module))?.findPsiFile(project)

  override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> = model.declaredDependencies(file)

  /**
   * The file argument is not used: every package.json gets the model's project-wide imported
   * packages.
   */
  override fun importedPackages(file: PsiFile): List<Package> = model.getImportedPackages()

  override fun importedPackages(module: Module): List<Package> = moduleScript(module)?.let(::importedPackages) ?: emptyList()

  override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
    val packageJson = PackageJsonUtil.asPackageJsonFile(file) ?: return
    // Only prod and dev dependency entries whose value is a string literal are updated; a missing
    // entry or a non-string value leaves the file as it is.
    val literal = PackageJsonUtil.getDependencies(packageJson, PackageJsonUtil.PROD_DEV_DEPENDENCIES)
      .firstOrNull { it.name == pkg.name }?.value as? JsonStringLiteral ?: return
    ApplicationManager.getApplication().runWriteAction(Runnable {
      literal.replace(JsonElementGenerator(project).createStringLiteral(version))
    })
  }

  override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) {
    moduleScript(module)?.let { updatePackageDeclaration(it, pkg, version) }
  }

  override fun declarePackage(file: PsiFile, pkg: Package) {}

  override fun declarePackage(module: Module, pkg: Package) {}

  /** Each package installed below a declared one, with the declared packages it is installed for. */
  override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
    // A file not backed by a virtual file yields no roots.
    val packageJson = file.virtualFile ?: return emptyMap()
    val roots = mutableMapOf<Package, MutableList<Package>>()
    for (root in pkgs) {
      // The visited set is kept per declared package, so a package installed under two declared
      // ones gets both as roots. The set also stops the walk from looping on cycles between
      // installs.
      val visited = mutableSetOf<VirtualFile>()
      val queue = ArrayDeque(listOfNotNull(NodeInstalledPackageFinder(project, packageJson).findInstalledPackage(root.name)))
      while (queue.isNotEmpty()) {
        // Each dequeued install is read from its own package.json, and its dependency names are
        // resolved from that file.
        val parentJson = PackageJsonUtil.findChildPackageJsonFile(queue.removeFirst().packageDir) ?: continue
        for (name in PackageJsonData.getOrCreate(parentJson).allDependencies) {
          val child: NodeInstalledPackage = NodeInstalledPackageFinder(project, parentJson).findInstalledPackage(name) ?: continue
          if (!visited.add(child.packageDir)) continue
          // An install with no known version is skipped before it gets a roots entry and is not
          // queued. For example, if declared express installs body-parser, which installs bytes,
          // both map to [express].
          roots.getOrPut(Package(PackageType.npm, null, name, child.version?.rawVersion ?: continue)) { mutableListOf() } += root
          queue += child
        }
      }
    }
    return roots
  }
}
