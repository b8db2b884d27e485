// Stand-in for the host platform's module and project file paths: a module is loaded while the project is open; its
// file path is its folder's module file (*.iml) or folder; a project's file path is its folder.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

val Module.isLoaded: Boolean get() = !isDisposed && !project.isDisposed
val Module.moduleFilePath: String get() = (host.moduleFileOf(this) ?: moduleFile)?.path.orEmpty()
val Project.projectFilePath: String? get() = basePath
