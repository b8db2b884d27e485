// Stand-in for the host's package.json support: the installed copy of a dependency, found as Node.js
// resolves it (node_modules/NAME in the package.json's folder and each folder above), and the
// package.json change topic, fired for the file's project when any package.json changes on disk.
package com.intellij.javascript.nodejs.packageJson

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.SemVer
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.util.messages.Topic

class NodeInstalledPackage(val packageDir: VirtualFile, val version: SemVer?)

class NodeInstalledPackageFinder(private val project: Project, private val packageJson: VirtualFile?) {
  fun findInstalledPackage(name: String): NodeInstalledPackage? =
    generateSequence(packageJson?.parent) { it.parent }
      .firstNotNullOfOrNull { it.findFileByRelativePath("node_modules/$name/package.json") }
      ?.let { NodeInstalledPackage(it.parent!!, PackageJsonData.getOrCreate(it).version) }
}

object PackageJsonFileManager {
  fun interface PackageJsonChangesListener {
    fun onChange()
  }

  @JvmField val CHANGES_TOPIC: Topic<PackageJsonChangesListener> = Topic("package.json changes", PackageJsonChangesListener::class.java)

  init {
    VirtualFileManager.listeners += { file ->
      val project = ProjectLocator.guessProjectForFile(file)
      if (project != null && file.name == "package.json") {
        project.messageBus.syncPublisher(CHANGES_TOPIC).onChange()
        // An installed package changed: the workspace model's libraries change with it.
        if ("/node_modules/" in file.path) WorkspaceModel.getInstance(project).changed(emptyList())
      }
    }
  }
}
