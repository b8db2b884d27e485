/*
 * Supplies Poetry dependency data per module by finding its pyproject.toml and handing the parsed
 * TOML file to the registered Poetry build file provider. Construction ties this model's lifetime
 * to the project's package checker disposable. It subscribes to package manager events so that any
 * package change refreshes the project, and only then calls init. Dependency reads run inside a
 * read action because they touch PSI.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.jetbrains.python.extensions.toPsi
import com.jetbrains.python.packaging.PyPackageManager
import com.jetbrains.python.sdk.poetry.getPyProjectToml
import org.toml.lang.psi.TomlFile

class PoetryDependenciesModel(private val project: Project) : TextedPythonDependenciesModel(project), Disposable {
  init {
    // The bus connection is parented to this model and this model to the package checker
    // disposable, so both are released together.
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    project.messageBus.connect(this).subscribe(PyPackageManager.PACKAGE_MANAGER_TOPIC, PyPackageManager.Listener {
      refresh(project)
    })
    init()
  }

  override fun findCorrespondingBuildFileProvider(): PoetryBuildFileProvider {
    return BuildFileProvider.EP_NAME.findExtensionOrFail(PoetryBuildFileProvider::class.java, project)
  }

  override fun findBuildFile(module: Module): VirtualFile? {
    return module.getPyProjectToml()
  }

  override fun declaredDependencies(module: Module): List<PackageDeclaration> = ReadAction.compute<List<PackageDeclaration>, RuntimeException> {
    // A module without pyproject.toml, or whose PSI is not a TomlFile, yields an empty list.
    val pyProjectToml = module.getPyProjectToml()?.toPsi(project) as? TomlFile ?: return@compute emptyList()
    findCorrespondingBuildFileProvider().declaredDependencies(pyProjectToml)
  }
}
