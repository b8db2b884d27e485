/*
 * Builds one dependency model per IntelliJ module that is not managed by Gradle or claimed by a
 * Maven build-file provider, listing the module's libraries as its dependencies. Added modules are
 * appended one at a time through addModule, while renamed or removed modules cause a full refresh
 * that rebuilds every model from getAllModules. The same shouldProcess filter guards both paths.
 * Questions about build files and declared packages are delegated to the registered
 * JpsBuildFileProvider extension.
 */
package com.intellij.packageChecker.java

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.isLoaded
import com.intellij.openapi.project.ModuleListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.packageChecker.DataContextFactory
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.psi.PsiFile
import com.intellij.util.Function
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

/**
 * Intellij platform based project dependencies model.
 * Each module and library on IntelliJ ModuleProject matter as a dependency.
 */
class IntellijModuleProjectDependenciesModel(
    private val project: Project,
) : ModuleListener, ProjectDependenciesModelBase<IJModuleModel>(SupervisorJob() + CoroutineName(IntellijModuleProjectDependenciesModel::class.java.name)) {

    /**
     * Passing this as the connection's parent disposable ties the subscription to the model's
     * lifetime, and registering the model under the project's PackageCheckerDisposable ends both
     * when that disposable is disposed.
     */
    init {
        val connection = project.messageBus.connect(this)
        connection.subscribe(ModuleListener.TOPIC, this)
        init()
        Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    }

    /**
     * Each added module is checked on its own, so a batch that mixes Gradle, Maven and plain
     * modules contributes models only for the plain ones.
     */
    override fun modulesAdded(project: Project, modules: List<Module>) {
        for (module in modules) {
            if (shouldProcess(module)) {
                addModule(createModule(module))
            }
        }
    }

    /**
     * Process only Intellij platform based modules
     */
    fun shouldProcess(module: Module): Boolean {
        // Disposed modules are rejected before their external-system properties are read.
        if (module.isDisposed) return false

        // If reading the external system id throws, the error is logged together with the module's
        // load state, project and file, and the module is skipped rather than the failure being
        // propagated.
        val externalSystemId = try {
            ExternalSystemModulePropertyManager.getInstance(module).getExternalSystemId()
        } catch (e: Exception) {
            Logger.getInstance(this@IntellijModuleProjectDependenciesModel::class.java)
                .error(
                    "Can't get externalSystemId for module: $module, module.isLoaded: ${module.isLoaded}, module.project: ${module.project}, module.file: ${module.moduleFile}",
                    e
                )

            return false
        }

        // A module passes only when it is not linked to Gradle and no provider with id "maven"
        // supports it; for example, a Gradle-imported module returns false, and a plain module
        // with no matching Maven provider returns true.
        return (ProjectDependenciesModels.GRADLE_SYSTEM_ID.id != externalSystemId) && BuildFileProvider.EP_NAME.getExtensions(project)
            .none { it.id == "maven" && it.supports(module) }
    }

    /**
     * Renames are not patched in place; the whole model set is rebuilt through refresh.
     */
    override fun modulesRenamed(project: Project, modules: MutableList<out Module>, oldNameProvider: Function<in Module, String>) {
        refresh()
    }

    /**
     * The " IJ module" suffix is added to the model name, and toSet drops duplicate dependencies.
     */
    private fun createModule(module: Module): IJModuleModel {
        return IJModuleModel(
            name = module.name + " IJ module",
            platformModule = module,
            dependencies = collectDependencies(module).toSet(),
            project = project
        )
    }

    /**
     * Walks only the library entries of the module's order entries. A library whose createPackage
     * returns null is skipped, and a disposed module yields an empty list.
     */
    private fun collectDependencies(module: Module): Iterable<Dependency> {
        val deps = mutableListOf<Dependency>()
        if (module.isDisposed) return deps
        val dataContextFactory = DataContextFactory.getInstance(project)
        ModuleRootManager.getInstance(module).orderEntries().forEachLibrary {
            it.createPackage()?.let { pkg ->
                deps.add(Dependency(pkg, emptySet(), dataContextFactory.getOrCreateDataContext(it)))
            }
            // Returning true tells the order-entry walk to go on to the next library instead of
            // stopping.
            true
        }
        return deps
    }

    override fun moduleRemoved(project: Project, module: Module) {
        refresh()
    }

    /**
     * The copy keeps the original module's identity and platform module and replaces only the
     * dependency set.
     */
    override fun copyModule(module: IJModuleModel, newDependencies: Iterable<Dependency>): IJModuleModel {
        return IJModuleModel(module.id, module.platformModule, newDependencies.toSet(), project)
    }

    /**
     * Used for full rebuilds; it applies the same filter as incremental additions, so both paths
     * yield the same modules.
     */
    override fun getAllModules(): Iterable<IJModuleModel> {
        return ModuleManager.getInstance(project).modules.filter(this::shouldProcess).map(this::createModule)
    }

    override fun supports(project: Project): Boolean = true
    /**
     * findExtensionOrFail throws if no JpsBuildFileProvider is registered, so this and the
     * following build-file queries need that extension to be present.
     */
    override fun supports(psiFile: PsiFile): Boolean {
        return BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project).supports(psiFile)
    }

    override fun supports(module: Module): Boolean {
        return BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project).supports(module)
    }

    override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
        return BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project).declaredDependencies(psiFile)
    }

    override fun declaredDependencies(module: Module): List<PackageDeclaration> {
        // Reading the module's build script and its declared packages runs inside a read action. A
        // module with no build script yields an empty list.
        return ReadAction.compute<List<PackageDeclaration>, RuntimeException> {
            val buildFileProvider = BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project)
            val moduleBuildScript = buildFileProvider.moduleScript(module)
            if (moduleBuildScript != null) {
                buildFileProvider.declaredPackages(moduleBuildScript, module)
            } else {
                emptyList()
            }
        }
    }

}
