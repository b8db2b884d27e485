/*
 * Builds the package checker's dependency model for Maven projects from the Maven projects
 * manager. Each non-ignored Maven project's resolved dependency tree becomes a module model. Its
 * packages are interned, and each top-level dependency gets a data context that can find its
 * declaration in the build file. Separately, the project's libraries that carry Maven coordinates
 * are collected as packages under a read action. Every finished Maven import triggers a refresh,
 * and the message bus connection and the object itself are disposed along with the package
 * checker's project disposable.
 */
package com.intellij.packageChecker.maven

import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.java.library.LibraryWithMavenCoordinatesProperties
import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.DataContextFactory
import com.intellij.packageChecker.PackagesInterner
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.project.MavenImportListener
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.security.package_.Package

internal class MavenProjectDependenciesModel(private val project: Project) : MavenSharedDependenciesModel(), MavenImportListener {

  private val logger = Logger.getInstance(this::class.java)
  /**
   * Null when the project is not a Maven project; getAllModules then returns an empty list.
   */
  private val mavenProjectsManager = if (supports(project)) MavenProjectsManager.getInstance(project) else null

  init {
    // The connection uses this object as its parent disposable, so the subscription ends when this
    // model is disposed.
    project.messageBus.connect(this).subscribe(MavenImportListener.TOPIC, this)
    init()
    Disposer.register(PackageCheckerDisposable.getInstance(project),this)
  }

  /**
   * Works recursively over the tree. Only top-level nodes, where parentDataContext is null, get
   * their own context. Every descendant inherits its top-level ancestor's context. For A → B → C,
   * all three share the context made for A, so a transitive finding points at the declaration of
   * A. A node for which createPackage returns null is dropped together with its whole subtree.
   */
  private fun collectDependencies(mavenDependencies: List<MavenArtifactNode>, file: VirtualFile, module: Module?, parentDataContext: DataContext? = null): Set<Dependency> {
    val interner = PackagesInterner.getInstance(project)
    val dataContextFactory = DataContextFactory.getInstance(project)

    return mavenDependencies.mapNotNull { node ->
      ProgressManager.checkCanceled()
      createPackage(node.artifact)?.let { rawPkg ->
        val pkg = interner.intern(rawPkg)
        // The context factory receives findPackageDeclaration as the lookup that locates the
        // matching PSI declaration for pkg.
        val context = parentDataContext ?: dataContextFactory.getOrCreateDataContext(file, module, pkg, ::findPackageDeclaration)
        Dependency(pkg, collectDependencies(node.dependencies, file, module, context), context)
      }
    }.toSet()
  }

  private fun findPackageDeclaration(file: VirtualFile?, module: Module?, pkg: Package): PsiElement? {
    // Returns null when there is no file, no module, or no PSI for the file. Otherwise it returns
    // the first declared dependency whose package matches pkg.
    return file?.findPsiFile((module ?: return null).project)?.let {
      declaredDependencies(it).firstOrNull { decl -> decl.pkg.matches(pkg) }?.psiElement
    }
  }

  override fun importFinished(importedProjects: Collection<MavenProject>, newModules: List<Module>) {
    logger.info("import finished:${importedProjects.joinToString { it.mavenId.toString() }}")
    // Any completed import rebuilds the model for the whole project, not just for the imported
    // Maven projects.
    refresh(project)
  }

  override fun getAllModules(): Iterable<MutableModuleModel> {
    logger.info("Start collecting all modules")
    val projectsManager = mavenProjectsManager ?: return emptyList()
    val projectsTree = projectsManager.projectsTree
    // Without a projects tree, there is no Maven data to read yet, so no modules are reported.
    if (projectsTree == null) return emptyList()
    val modules = projectsManager.nonIgnoredProjects.map {
      ProgressManager.checkCanceled()
      val moduleId = it.mavenId.key
      // findModule runs inside a read action. It may yield null, and the module model is then
      // built with no platform module.
      val module = ReadAction.compute<Module?, Throwable> { projectsManager.findModule(it) }
      val buildFile: VirtualFile = it.file

      if(logger.isDebugEnabled)
        logger.debug("Module: $moduleId, platform module: ${module?.name}, buildFile: $buildFile")

      // Top-level call, so each direct dependency gets its own data context tied to this project's
      // build file.
      val dependencies = collectDependencies(it.dependencyTree, it.file, module)
      MutableModuleModel(moduleId, module, buildFile, dependencies.toSet(), project)
    }

    logger.info("Finish collecting all modules, count of found modules: ${modules.size}")
    return modules
  }

  override fun supports(project: Project): Boolean = ProjectDependenciesModels.isProjectOfSystem(project, ProjectDependenciesModels.MAVEN_SYSTEM_ID)

  override fun supports(psiFile: PsiFile): Boolean {
    // findExtensionOrFail throws if no MavenBuildFileProvider extension is registered.
    return BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project).supports(psiFile)
  }

  override fun supports(module: Module): Boolean {
    return BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project).supports(module)
  }

  override fun getModificationTracker(psiFile: PsiFile): ModificationTracker {
    // A single project-level service, so every build file in the project shares the same
    // modification count.
    return psiFile.project.service<MavenFilesModificationTracker>()
  }

  /**
   * Collects project-wide declared dependencies (currently only libraries).
   */
  override fun declaredDependencies(project: ProjectSnapshot): List<Package> {
    // Walking order entries and library properties requires read access.
    return ReadAction.compute<List<Package>, RuntimeException> {
      scanProjectLibraries()
    }

  }

  private fun scanProjectLibraries(): List<Package> {
    val allCoordinates = mutableSetOf<UnifiedCoordinates>()
    val enumerator = OrderEnumerator.orderEntries(project)
    // Returning true keeps the enumeration going. Collecting into a set merges libraries with
    // identical coordinates that appear in several modules.
    enumerator.forEachLibrary { lib ->
      val gav = getMavenCoordinates(lib)
      if (gav != null) {
        allCoordinates.add(UnifiedCoordinates(gav.groupId, gav.artifactId, gav.version))
      }
      true
    }

    return toPackages(allCoordinates)
  }

  /**
   * Returns the Maven coordinates stored in the library properties, or null if there are none.
   */
  private fun getMavenCoordinates(library: Library): MavenCoordinates? {
    // Only LibraryEx exposes properties here, so any other library is treated as having no
    // coordinates.
    if(library !is LibraryEx) {
      return null
    }

    return when (val props = library.properties) {
      is LibraryWithMavenCoordinatesProperties -> props.mavenCoordinates
      else -> null
    }
  }

  private fun toPackages(allCoordinates: Collection<UnifiedCoordinates>): List<Package> {
    val interner = PackagesInterner.getInstance(project)
    // Coordinates rejected by hasPackageCoordinates are skipped before mapping. The rest are
    // interned, so equal packages share one instance with those built in collectDependencies.
    return allCoordinates.asSequence().filter(::hasPackageCoordinates).map(::toCoordinateMapping).map(interner::intern).toList()
  }
}
