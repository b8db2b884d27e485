/*
 * Builds the package checker's dependency model for Gradle projects from the data the IDE imported
 * from Gradle. Collected modules come from each imported project's dependency graph. Each
 * component of each module becomes a module model whose compile dependencies turn into interned
 * packages with nested transitive dependencies. Declared dependencies are read separately from the
 * Gradle build-file DSL model. Import notifications are sent into a channel, debounced, and handed
 * to a refresh collector, and the model registers itself for disposal with the project's
 * package-checker disposable.
 */
package com.intellij.packageChecker.gradle

import com.android.tools.idea.gradle.dsl.api.ProjectBuildModel
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.dependencies.ComponentDependencies
import com.intellij.openapi.externalSystem.model.project.dependencies.DependencyNode
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.project.manage.ProjectDataImportListener
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.DataContextFactory
import com.intellij.packageChecker.PackagesInterner
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.java.createMavenPackage
import com.intellij.packageChecker.maven.MavenSharedDependenciesModel
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.jetbrains.plugins.gradle.execution.build.CachedModuleDataFinder
import org.jetbrains.plugins.gradle.model.ExternalProject
import org.jetbrains.plugins.gradle.service.project.data.ExternalProjectDataCache
import org.jetbrains.security.package_.Package

class GradleProjectDependenciesModel(internal val project: Project) :
  MavenSharedDependenciesModel(),
  ProjectDataImportListener {

  internal val logger = Logger.getInstance(javaClass)

  /**
   * Created with default capacity, so this is a rendezvous channel: a sender suspends until the
   * collector takes the signal.
   */
  val importChannel = Channel<Unit>()

  init {
    init()
    GradleImportListener.getInstance(project)
    // Signals within 100 ms of each other collapse into one, and collectLatest cancels a refresh
    // still running when a newer signal arrives.
    coroutineScope.launch(coroutineContext) {
      // Import notifications are debounced so that bursts trigger a single re-collection
      importChannel.consumeAsFlow().debounce(100).collectLatest(GradleProjectDependenciesModelImportRefresh(this@GradleProjectDependenciesModel))
    }
    // Ties this model's disposal to the project-level package-checker disposable, so the
    // collector's lifetime follows it.
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
  }

  override fun supports(project: Project): Boolean =
    ProjectDependenciesModels.isProjectOfSystem(project, ProjectDependenciesModels.GRADLE_SYSTEM_ID)

  /**
   * findExtensionOrFail throws if no GradleBuildFileProvider is registered, so this check and the
   * module overload below depend on that extension being present.
   */
  override fun supports(psiFile: PsiFile): Boolean = BuildFileProvider.EP_NAME.findExtensionOrFail(GradleBuildFileProvider::class.java, project).supports(psiFile)

  override fun supports(module: Module): Boolean = BuildFileProvider.EP_NAME.findExtensionOrFail(GradleBuildFileProvider::class.java, project).supports(module)

  override fun getAllModules(): Iterable<MutableModuleModel> {
    logger.info("Start collecting all modules")
    val moduleModels = collectModules()
    logger.info("Finish collecting all modules, count of found modules: ${moduleModels.size}")
    return moduleModels
  }

  override fun getModificationTracker(psiFile: PsiFile): ModificationTracker {
    return psiFile.project.service<GradleFilesModificationTracker>()
  }

  /**
   * The parameter shadows the field, so the build model is taken from the IDE project while
   * modules come from the snapshot; one ProjectBuildModel serves every module, and distinct drops
   * packages declared in several modules.
   */
  override fun declaredDependencies(project: ProjectSnapshot): List<Package> {
    val projectBuildModel = ProjectBuildModel.get(this.project)
    return project
      .modules
      .asSequence()
      .flatMap { declaredDependencies(projectBuildModel, it) }
      .distinct()
      .toList()
  }

  /**
   * A module without a build model contributes nothing, and artifacts the mapper cannot turn into
   * a package are dropped by mapNotNull.
   */
  private fun declaredDependencies(projectBuildModel: ProjectBuildModel, module: Module): Sequence<Package> {
    val buildModel = projectBuildModel.getModuleBuildModel(module) ?: run {
      logger.debug("Cannot find model for module: ", module.name)
      return emptySequence()
    }

    return buildModel
      .dependencies()
      .artifacts()
      .asSequence()
      .mapNotNull(GradleProjectDependenciesModelArtifactPackage(PackagesInterner.getInstance(project)))
  }

  private fun collectModules(): List<MutableModuleModel> {
    if (!supports(project)) return emptyList()

    // Built first so each graph node's module id can be matched to its Gradle project and build
    // file.
    val externalProjects = collectExternalProject()

    val externalProjectsData = ProjectDataManager
      .getInstance()
      .getExternalProjectsData(project, ProjectDependenciesModels.GRADLE_SYSTEM_ID)

    val modules = mutableListOf<MutableModuleModel>()
    for (externalProjectData in externalProjectsData) {
      ProgressManager.checkCanceled()
      val module = externalProjectData.externalProjectStructure ?: continue
      val graph = ExternalSystemApiUtil.findAllRecursively(module, ProjectKeys.DEPENDENCIES_GRAPH)
      for (node in graph) {
        ProgressManager.checkCanceled()
        // Graph nodes with no enclosing module node are skipped.
        val data = ExternalSystemApiUtil.findParent(node, ProjectKeys.MODULE)?.data ?: continue

        val moduleId = data.id
        val externalProject = externalProjects[moduleId]
        // Stays null when no Gradle project has this id or the file is not already known to the
        // VFS, because refresh is off.
        val buildFile = externalProject?.buildFile?.let { VfsUtil.findFileByIoFile(it, false) }

        for (componentDependencies in node.data.componentsDependencies) {
          ProgressManager.checkCanceled()
          // Looks up the IDE module named "<internalName>.<componentName>", for example "app" and
          // "main" give "app.main"; if none exists, it falls back to the main module of the module
          // that owns the build file.
          val platformModule =
            ModuleManager.getInstance(project).findModuleByName("${data.internalName}.${componentDependencies.componentName}") ?: findModule(buildFile)
          modules.add(collectDependencies(moduleId, buildFile, platformModule, componentDependencies))
        }
      }
    }
    return modules
  }

  private fun collectDependencies(
    moduleId: String,
    file: VirtualFile?,
    platformModule: Module?,
    componentDependencies: ComponentDependencies
  ): MutableModuleModel {
    // Component id in the form "<module id>:<component>", for example module ":app" and component
    // "main" give ":app:main".
    val moduleID = "$moduleId:${componentDependencies.componentName}"

    logger.debug("Collecting dependencies for ", moduleID)
    // Only the compile dependency graph is read; other graphs of the component are ignored here.
    val compileDependenciesGraph = componentDependencies.compileDependenciesGraph
    val dependencies = collectDependencies(compileDependenciesGraph.dependencies, platformModule, file)
    return MutableModuleModel(moduleID, platformModule, file, dependencies.toSet(), project)
  }

  /**
   * Turns each node into an interned package and recurses into its children. Nodes that yield no
   * Maven package are dropped along with their whole subtree. A top-level dependency gets a data
   * context from the factory. Its transitive dependencies inherit that same context, so they
   * resolve to the declaration of the top-level dependency in the build file.
   */
  private fun collectDependencies(
    componentDependencies: List<DependencyNode>,
    module: Module?,
    file: VirtualFile?,
    parentDataContext: DataContext? = null,
  ): Set<Dependency> {
    val interner = PackagesInterner.getInstance(project)
    val dataContextFactory = DataContextFactory.getInstance(project)
    return componentDependencies
      .mapNotNull {
        ProgressManager.checkCanceled()
        val rawPkg = it.createMavenPackage() ?: return@mapNotNull null
        val pkg = interner.intern(rawPkg)
        val dataContext = parentDataContext ?: dataContextFactory
          .getOrCreateDataContext(file, module, pkg, ::findPackageDeclaration)
        // Equal dependencies collapse when the results are collected into a set.
        Dependency(pkg, collectDependencies(it.dependencies, module, file, dataContext), dataContext)
      }
      .toSet()
  }

  /**
   * Returns null when either the file or the module is missing. Otherwise it returns the element
   * of the first declared dependency in that build file whose package matches.
   */
  private fun findPackageDeclaration(file: VirtualFile?, module: Module?, pkg: Package): PsiElement? {
    val psiFile = file?.findPsiFile((module ?: return null).project) ?: return null
    return declaredDependencies(psiFile)
      .firstOrNull { it.pkg.matches(pkg) }
      ?.psiElement
  }

  /**
   * Flattens every Gradle project, with all nested child projects, into a map keyed by project id;
   * if two projects share an id, associateBy keeps the later one.
   */
  private fun collectExternalProject(): Map<String, ExternalProject> {
    val externalProjectsData = ProjectDataManager
      .getInstance()
      .getExternalProjectsData(project, ProjectDependenciesModels.GRADLE_SYSTEM_ID)

    val projects = mutableListOf<ExternalProject>()
    for (externalProjectData in externalProjectsData) {
      ProgressManager.checkCanceled()
      val module = externalProjectData.externalProjectStructure ?: continue
      ExternalSystemApiUtil.findAllRecursively(module, ExternalProjectDataCache.KEY)
        .map { it.data }
        .let { collectExternalProjectRecursive(it, projects) }
    }
    return projects.associateBy { it.id }
  }

  /**
   * Adds a whole level to the accumulator before descending into each project's children, so
   * parents always come before their descendants.
   */
  private fun collectExternalProjectRecursive(
    projects: Iterable<ExternalProject>,
    acc: MutableList<ExternalProject>,
  ) {
    acc += projects
    for (externalProject in projects) {
      ProgressManager.checkCanceled()
      collectExternalProjectRecursive(externalProject.childProjects.values, acc)
    }
  }

  /**
   * Resolves the IDE module that owns the build file to its main module by name; any missing link
   * along the way yields null. The index lookup runs inside a read action.
   */
  private fun findModule(file: VirtualFile?): Module? {
    if (file == null) {
      return null
    }

    return ReadAction.compute<Module?, RuntimeException> {
      val module = ProjectFileIndex.getInstance(project).getModuleForFile(file) ?: return@compute null
      val data = CachedModuleDataFinder.findMainModuleData(module)?.data ?: return@compute null
      val moduleName = data.moduleName ?: return@compute null
      ModuleManager.getInstance(project).findModuleByName(moduleName)
    }
  }
}
