/*
 * Supplies Pipenv dependency data from each module's Pipfile, using the registered
 * PipenvBuildFileProvider to parse it. The model refreshes itself when the Python package manager
 * announces a change. Its lifetime and the message bus subscription both end with the project's
 * package-checker disposable.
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
import com.jetbrains.python.sdk.pipenv.getPipFile
import org.toml.lang.psi.TomlFile

internal class PipenvDependenciesModel(private val project: Project) : TextedPythonDependenciesModel(project), Disposable {
  init {
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    val messageBusConnection = project.messageBus.connect(this)
    // Every package manager notification triggers a full refresh of this model for the project.
    messageBusConnection.subscribe(PyPackageManager.PACKAGE_MANAGER_TOPIC, PyPackageManager.Listener{ this.refresh(project) })
    init()
  }

  override fun findCorrespondingBuildFileProvider(): PipenvBuildFileProvider {
    // Throws when no PipenvBuildFileProvider is registered for the project.
    return BuildFileProvider.EP_NAME.findExtensionOrFail(PipenvBuildFileProvider::class.java, project)
  }

  override fun findBuildFile(module: Module): VirtualFile? = module.getPipFile()

  override fun declaredDependencies(module: Module): List<PackageDeclaration> {
    // A missing Pipfile, or one whose PSI is not a TOML file, gives an empty list. Otherwise the
    // provider parses the file inside the read action.
    return ReadAction.compute<List<PackageDeclaration>, Throwable> {
      (module.getPipFile()?.toPsi(project) as? TomlFile ?: return@compute emptyList()).let { findCorrespondingBuildFileProvider().declaredDependencies(it) }
    }
  }
}
