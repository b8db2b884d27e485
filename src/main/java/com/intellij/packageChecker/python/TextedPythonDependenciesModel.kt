/*
 * Builds a project dependency model for Python modules from a build file that a subclass locates
 * and parses through the BuildFileProvider it also supplies. For each module it reads the declared
 * packages from the build file's PSI and links each package to the roots whose sets contain it. It
 * also attaches a data context that resolves back to the declaring element. Installed library
 * packages come separately, from the module's Python SDK.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.DataContextFactory
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.psi.PsiFile
import com.jetbrains.python.extensions.toPsi
import com.jetbrains.python.packaging.PyPackageManager
import com.jetbrains.python.sdk.PythonSdkUtil
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

/**
 * The SupervisorJob keeps one failed child coroutine from cancelling the rest of the model's
 * scope.
 */
abstract class TextedPythonDependenciesModel(private val project: Project) :
    ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() +
            CoroutineName(ProjectDependenciesModelBase.Companion.javaClass.name)), Disposable {
    /**
     * The supports, declaredDependencies and getAllModules methods call this afresh each time, so
     * the returned provider decides both which files count and how they are parsed.
     */
    abstract fun findCorrespondingBuildFileProvider(): BuildFileProvider
    abstract fun findBuildFile(module: Module): VirtualFile?
    override fun supports(project: Project): Boolean = ProjectUtil.getModules(project).any {
        findCorrespondingBuildFileProvider().supports(it)
    }

    override fun supports(psiFile: PsiFile): Boolean = findCorrespondingBuildFileProvider().supports(psiFile)
    override fun supports(module: Module): Boolean = findCorrespondingBuildFileProvider().supports(module)

    override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> = findCorrespondingBuildFileProvider().declaredDependencies(psiFile)
    override fun copyModule(module: MutableModuleModel, newDependencies: Iterable<Dependency>): MutableModuleModel =
        module.withDependencies(newDependencies)


    /**
     * Runs in a read action because it resolves PSI for every module, and checkCanceled lets a
     * long scan be interrupted between modules.
     */
    override fun getAllModules(): Iterable<MutableModuleModel> = ReadAction.compute<List<MutableModuleModel>, RuntimeException> {
        ModuleManager.getInstance(project).modules.mapNotNull { module ->
            ProgressManager.checkCanceled()
            val virtualBuildFile = findBuildFile(module) ?: return@mapNotNull null
            // Modules whose build file has no PSI are skipped
            val psiBuildFile = virtualBuildFile.toPsi(project) ?: return@mapNotNull null
            val importedModuleDependencies = findCorrespondingBuildFileProvider().declaredDependencies(psiBuildFile)
            // A declaration's children are every key of roots whose value set contains its
            // package, each wrapped as a Dependency with no children. For example, if roots maps A
            // to {B, C}, then both B and C get A as their child.
            val roots = findCorrespondingBuildFileProvider().getRoots(psiBuildFile, importedModuleDependencies.map { it.pkg })
            val dataContextFactory = DataContextFactory.getInstance(project)
            val dependencies = importedModuleDependencies.map { declaration ->
                Dependency(
                    pkg = declaration.pkg,
                    children = roots.filterValues { declaration.pkg in it }.keys.mapTo(mutableSetOf()) { Dependency(it, emptySet()) },
                    dataContext = dataContextFactory.getOrCreateDataContext(virtualBuildFile, module, declaration.pkg) {
                        _, _, _ ->
                        declaration.psiElement
                    }
                )
            }
            MutableModuleModel(
                id = module.name,
                platformModule = module,
                buildFile = virtualBuildFile,
                dependencies = dependencies.toSet(),
                project = project,
            )
        }
    }

    override fun libraryDependencies(module: Module): List<LibraryDependency> {
        // Without a Python SDK, or when the package manager returns no package list, the module
        // has no library dependencies.
        val sdk = PythonSdkUtil.findPythonSdk(module) ?: return emptyList()
        return PyPackageManager.getInstance(sdk).packages
            ?.map { PythonLibraryDependency(it) }
            ?: emptyList()
    }
}
