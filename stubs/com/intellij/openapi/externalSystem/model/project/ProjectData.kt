// Stand-in for the host platform's external-system data of a project, its modules and their libraries.
package com.intellij.openapi.externalSystem.model.project

class ProjectData(val externalName: String, val linkedExternalProjectPath: String)

class ModuleData(val id: String, val internalName: String, val moduleName: String?, val linkedExternalProjectPath: String)

data class LibraryData(val groupId: String?, val artifactId: String?, val version: String?)

class LibraryDependencyData(val ownerModule: ModuleData, val target: LibraryData, val scope: String)
