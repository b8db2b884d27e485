package com.intellij.packageChecker.service

import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl

/** The vulnerable-API view of one module: the libraries it uses, read again on refresh. */
@Service
class VulnerableApiService(private val module: Module) {
  @Volatile
  var libraries: List<LibraryDependency> = emptyList()
    private set

  suspend fun refreshLibraries() {
    libraries = readAction { ProjectDependenciesModelImpl.getInstance(module.project).libraryDependencies(module) }
  }
}
