/*
 * Holds one module's identity, build file and dependency set, and makes copies of itself with a
 * new, filtered dependency set. The owning module's name is resolved once, at construction.
 * withDependencies then uses that name as the scope when it filters out ignored packages.
 */
package com.intellij.packageChecker.model.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.DataContextFactory
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.service.isPackageIgnored
import java.util.Objects

open class MutableModuleModel(
    override val id: String,
    override val platformModule: Module?,
    override val buildFile: VirtualFile?,
    override var dependencies: Set<Dependency>,
    private val project: Project
) : ModuleModel {
    /**
     * Falls back to id when there is no build file or no module owns it; e.g. id "core" with a
     * null buildFile gives "core".
     */
    override val parentModuleName = buildFile
        ?.let { ModuleUtilCore.findModuleForFile(it, project) }
        ?.name
        ?: id

    /**
     * Created on first access and then reused; each copy made by withDependencies builds its own.
     */
    override val dataContext: DataContext by lazy {
        DataContextFactory.getInstance(project).getOrCreateDataContext(buildFile, platformModule, project)
    }

    fun withDependencies(dependencyList: Iterable<Dependency>): MutableModuleModel = MutableModuleModel(
        id,
        platformModule,
        buildFile,
        dependencyList.filterNot { project.isPackageIgnored(it.pkg, parentModuleName) }.toSet(),
        project
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MutableModuleModel

        if (id != other.id) return false
        if (platformModule != other.platformModule) return false
        if (buildFile != other.buildFile) return false
        if (dependencies != other.dependencies) return false

        return true
    }

    /**
     * Leaves out dependencies, which equals does compare. Objects that are equal under equals
     * still hash alike, and the hash stays the same when dependencies is reassigned.
     */
    override fun hashCode(): Int = Objects.hash(id, platformModule, buildFile)

    override fun toString(): String {
        return "MutableModuleModel(id='$id', platformModule=$platformModule, buildFile=$buildFile)"
    }
}
