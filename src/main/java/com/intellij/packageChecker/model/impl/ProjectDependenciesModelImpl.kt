/*
 * Keeps a per-project model of the project's packages by merging two sources: packages declared in
 * the project, found by a full scan, and packages taken from the aggregator's module models. A
 * one-time signal sent on a channel at startup starts the declared side; it is debounced and then
 * either runs scanProject or reuses the cached ProjectDependenciesModelState. The module side maps
 * each new module set to the union of its packages. allPackages combines both into ProjectPackages
 * and shares the latest value with late subscribers. Module queries and refresh calls pass
 * straight to the aggregator.
 */
package com.intellij.packageChecker.model.impl

import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.fus.PackageCheckerUsageStat
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.model.ProjectDependenciesModelSimplified
import com.intellij.packageChecker.model.ProjectDependenciesModuleAggregator
import com.intellij.packageChecker.service.HeadlessSynchronizationService
import com.intellij.packageChecker.service.PackageService
import com.intellij.packageChecker.service.ProjectDependenciesModelState
import com.intellij.packageChecker.toolwindow.tree.panel.VulnerableDependenciesProblemTab
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlin.sequences.sequence
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import org.jetbrains.annotations.TestOnly
import org.jetbrains.security.package_.Package

@Service(Service.Level.PROJECT)
internal class ProjectDependenciesModelImpl(
  private val project: Project,
  scope: CoroutineScope,
) : ProjectDependenciesModelSimplified {
  /**
   * Must be initialized before modules and allPackages, because importedPackagesFlow reads modules
   * while allPackages is being built.
   */
  private val aggregator = ProjectDependenciesModuleAggregator(project, scope)

  override val modules: StateFlow<Set<ModuleModel>> = aggregator.modules

  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
    return aggregator.declaredDependencies(psiFile)
  }

  override fun declaredDependencies(module: Module): List<PackageDeclaration> {
    return aggregator.declaredDependencies(module)
  }

  override fun libraryDependencies(module: Module): List<LibraryDependency> {
    return aggregator.libraryDependencies(module)
  }

  /**
   * A null set means that side has not been collected yet.
   */
  data class ProjectPackages(
    val declared: Set<Package>?,
    val imported: Set<Package>?,
  ) {
    /**
     * Yields the declared packages, then the imported ones, with no de-duplication, so a package
     * present in both sets appears twice; a null side adds nothing.
     */
    val all = sequence {
      declared?.let { yieldAll(it) }
      imported?.let { yieldAll(it) }
    }

    val isFullyCollected: Boolean
      get() = declared != null && imported != null
  }

  private val synchronizationService
    get() = HeadlessSynchronizationService.getInstance(project)

  /**
   * Read each time declaredPackagesFlow is called, which happens when allPackages is first
   * collected, not at construction.
   */
  private val debounceTimeoutMillis: Long
    get() = if (synchronizationService.isHeadlessMode()) 0 else 1000

  /**
   * Has no buffer, so each send suspends until a collector of declaredPackagesFlow receives it.
   */
  val updateDeclaredDependencies = Channel<Unit>()

  init {
    // Because the channel has no buffer, this send waits until something first collects
    // allPackages, which starts the declared scan.
    scope.launch {
      updateDeclaredDependencies.send(Unit)
    }
  }

  // null marks the declared packages as not collected yet
  val allPackages = flow<Set<Package>?> {
      // combine emits only after both sides have emitted, so this null lets the first
      // ProjectPackages appear before any scan finishes, as soon as modules has a value.
      emit(null)
      emitAll(declaredPackagesFlow())
    }.combine(importedPackagesFlow(), ::ProjectPackages)
    .shareIn(scope, SharingStarted.Lazily, replay = 1)

  override fun refresh() {
    aggregator.refresh()
  }

  override fun refresh(project: Project) {
    aggregator.refresh(project)
  }

  private fun declaredPackagesFlow(): Flow<Set<Package>> {
    return updateDeclaredDependencies.receiveAsFlow()
      .debounce(debounceTimeoutMillis)
      .mapLatest {
        val modelState = ProjectDependenciesModelState.getInstance(project)
        // Scans only while the stored state is empty; otherwise the cached packages are reused and
        // only the tab is filled.
        if (modelState.isEmpty())
          modelState.updateState(scanProject())
        else
          VulnerableDependenciesProblemTab.fillTabWithElements(project)
        // After any exception the error is logged and this flow ends, so declared packages stop
        // updating for the rest of the collection.
        modelState.state.packages
      }.catch { exception ->
        logger.error("Could not update model for project ${project.name}", exception)
      }
  }

  private fun importedPackagesFlow(): Flow<Set<Package>> {
    return this.modules.mapLatest { moduleMap ->
      moduleMap.asSequence()
        .flatMap { it.declaredPackages }
        .toSet()
    }
  }

  /**
   * Runs inside smartReadAction, so it waits until indexing is over and runs the scan under a read
   * lock; the elapsed time is sent to usage statistics in milliseconds.
   */
  internal suspend fun scanProject(): Set<Package> {
    return smartReadAction(project) {
      ProgressManager.checkCanceled()
      logger.debug("Start collecting declared dependencies for ", project.name)
      val (packages, collectingTime) = measureTimedValue {
        PackageService.getInstance(project).scanAllModules()
      }
      PackageCheckerUsageStat.collectDeclaredDependencies.log(project, packages.size, collectingTime.toLong(DurationUnit.MILLISECONDS))
      // The tab is filled only when at least one package was found.
      if (packages.isNotEmpty())
        VulnerableDependenciesProblemTab.fillTabWithElements(project)
      packages
    }
  }

  @TestOnly
  fun getDeclaredDependenciesBlocking(): Set<Package> {
    logger.info("Start collecting declared dependencies for ${project.name}")
    var declaredDependencies = setOf<Package>()
    // runBlockingCancellable needs a progress indicator, so runProcess supplies a new
    // ProgressIndicatorBase to the blocking call.
    ProgressManager.getInstance().runProcess({
                                               declaredDependencies = runBlockingCancellable {
                                                 scanProject()
                                               }
                                             }, ProgressIndicatorBase())
    logger.info("Finish collecting declared dependencies for ${project.name}, found ${declaredDependencies.size} packages")
    return declaredDependencies
  }

  @TestOnly
  fun getImportedDependenciesBlocking(): Set<Package> {
    logger.info("Start collecting imported dependencies for ${project.name}")
    var importedDependencies = setOf<Package>()
    ProgressManager.getInstance().runProcess({
                                               importedDependencies = runBlockingCancellable {
                                                 // first() takes the module set that modules holds
                                                 // right now, with no waiting for later updates.
                                                 modules.first().asSequence().flatMap { it.declaredPackages }.toSet()
                                               }
                                             }, ProgressIndicatorBase())
    logger.info("Finish collecting imported dependencies for ${project.name}, found ${importedDependencies.size} packages")
    return importedDependencies
  }

  companion object {
    fun getInstance(project: Project): ProjectDependenciesModelImpl = project.service()
  }
}
