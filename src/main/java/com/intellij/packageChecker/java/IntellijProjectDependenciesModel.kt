/*
 * Models the project-level library table as a single synthetic module whose dependencies are the
 * table's libraries. Library table events and explicit refresh calls send a signal over a
 * rendezvous channel to one consumer coroutine, which recomputes the dependency list. The result
 * is published through a state flow as a one-element set, or null before the first computation.
 * This model declares no dependencies from build files.
 */
package com.intellij.packageChecker.java

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTable
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import com.intellij.packageChecker.DataContextFactory
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.PackagesInterner
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.model.ProjectDependenciesModel
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.psi.PsiFile
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Dependencies model built from the project-level library table.
 */
class IntellijProjectDependenciesModel(private val project: Project) : ProjectDependenciesModel, CoroutineScope, LibraryTable.Listener {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope, so the consumer
     * loop and the refresh senders run independently.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName(this::class.java.name)

    /**
     * Stays null until the first updateDependencies run creates the default module.
     */
    private val projectModule: MutableStateFlow<MutableModuleModel?> = MutableStateFlow(null)

    /**
     * With a rendezvous channel each send suspends until the consumer takes it, so recomputations
     * run one at a time in arrival order.
     */
    internal val librariesChannelFlow = Channel<Unit>(Channel.RENDEZVOUS)

    override val modules: StateFlow<Set<ModuleModel>?>

    init {
        LibraryTablesRegistrar.getInstance().getLibraryTable(project).addListener(this)
        // Recompute dependencies each time a refresh is requested
        launch {
            for (signal in librariesChannelFlow) {
                updateDependencies()
            }
        }

        refresh()

        // The initial value is read right after refresh only launches its sender, so it can be
        // null until the first recomputation reaches the flow. Eagerly starts collecting
        // immediately, so later updates appear without any subscriber.
        modules = projectModule.map { it?.let { module -> setOf(module) } }
            .stateIn(this, SharingStarted.Eagerly, projectModule.value?.let { setOf(it) })
    }

    override fun refresh(project: Project) = refresh()

    /**
     * Sending from a launched coroutine keeps callers, including library table callbacks, from
     * blocking while the consumer is busy.
     */
    override fun refresh() {
        launch {
            librariesChannelFlow.send(Unit)
        }
    }

    /**
     * Packages are interned before being wrapped, and libraries whose createPackage returns null
     * are dropped.
     */
    private fun updateDependencies() {
        val packagesInterner = PackagesInterner.getInstance(project)
        val dataContextFactory = DataContextFactory.getInstance(project)

        val dependencies = LibraryTablesRegistrar
            .getInstance()
            .getLibraryTable(project).libraries.asSequence()
            .mapNotNull { it.createPackage()?.let { pkg -> Dependency(packagesInterner.intern(pkg), emptySet(), dataContextFactory.getOrCreateDataContext(it)) } }
            .toList()

        // update applies the change atomically. The first run creates the default module, and
        // later runs replace the dependencies of the existing one.
        projectModule.update { (it ?: defaultModuleModel()).withDependencies(dependencies) }
    }

    /**
     * The module has no platform module or build file, and its id is a localized message that
     * includes the project name.
     */
    private fun defaultModuleModel() = MutableModuleModel(
        id = PackageCheckerBundle.message("dependency.tree.defaultModuleModel", project.name),
        platformModule = null,
        buildFile = null,
        dependencies = emptySet(),
        project = project
    )

    /**
     * It supports every project and module but no build file, so build-file queries return empty
     * lists.
     */
    override fun supports(project: Project): Boolean = true
    override fun supports(psiFile: PsiFile): Boolean = false
    override fun supports(module: Module): Boolean = true
    override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> = emptyList()
    override fun declaredDependencies(module: Module): List<PackageDeclaration> = emptyList()

    /**
     * Additions, removals and renames in the project library table all trigger a full
     * recomputation.
     */
    override fun afterLibraryAdded(newLibrary: Library) {
        refresh()
    }

    override fun afterLibraryRemoved(library: Library) {
        refresh()
    }

    override fun libraryDependencies(module: Module): List<LibraryDependency> {
        return javaLibraryDependencies(module)
    }

    override fun afterLibraryRenamed(library: Library, oldName: String?) {
        refresh()
    }
}
