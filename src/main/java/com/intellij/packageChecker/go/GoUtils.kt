package com.intellij.packageChecker.go

import com.goide.vgo.mod.psi.VgoFile
import com.goide.vgo.mod.psi.VgoModuleSpec
import com.goide.vgo.project.VgoDependency
import com.goide.vgo.project.VgoModule
import com.goide.vgo.project.VgoModulesRegistry
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.model.Dependency
import com.intellij.psi.PsiFile
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/** The answer of [block], or false when the Go plug-in's classes are not there. */
internal fun ifClassesLoaded(block: () -> Boolean): Boolean = try {
  block()
} catch (e: NoClassDefFoundError) {
  false
}

/** Go modules are on for a module when the registry knows a Go module in it. */
internal fun Module.isEnabled(): Boolean = VgoModulesRegistry.getInstance(project).getModules(this).isNotEmpty()

/** A go.mod of a module with Go modules on. */
internal fun PsiFile.isEnabled(): Boolean = this is VgoFile && ModuleUtilCore.findModuleForFile(this)?.isEnabled() == true

/** The require specs of a go.mod. */
internal val PsiFile.dependencies: List<VgoModuleSpec>
  get() = (this as? VgoFile)?.moduleSpecs.orEmpty()

internal fun Project.getModuleRoot(module: VgoModule): PsiFile? = module.root.findChild("go.mod")?.findPsiFile(this)

internal fun toPackage(spec: VgoModuleSpec): Package? =
  spec.moduleVersion?.text?.let { Package(PackageType.go, null, spec.modulePath, it) }

internal fun toPackage(dependency: VgoDependency): Package? =
  dependency.version?.let { Package(PackageType.go, null, dependency.importPath, it) }

internal object GoProjectDependenciesModelToPackage : (VgoDependency) -> Package? {
  override fun invoke(dependency: VgoDependency): Package? = toPackage(dependency)
}

internal object GoProjectDependenciesModelToDependency : (Package) -> Dependency {
  override fun invoke(pkg: Package): Dependency = Dependency(pkg, emptySet())
}

internal class GoProjectDependenciesModelHasGoModules(private val project: Project) : () -> Boolean {
  override fun invoke(): Boolean = ModuleManager.getInstance(project).modules.any { it.isEnabled() }
}
