package com.intellij.packageChecker.java

import com.intellij.buildsystem.model.DeclaredDependency
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.project.dependencies.ArtifactDependencyNode
import com.intellij.openapi.externalSystem.model.project.dependencies.DependencyNode
import com.intellij.openapi.externalSystem.model.project.dependencies.ProjectDependencies
import com.intellij.openapi.externalSystem.util.IteratorUtils
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.impl.scopes.LibraryScope
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.PsiShortNamesCache
import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import java.util.LinkedList

private const val loggerCategory = "org.jetbrains.security.dependencies.calculator"

@Suppress("SpellCheckingInspection")
private val packageTypes = mapOf(
        "Maven" to PackageType.maven,
        "Gradle" to PackageType.maven
)

fun UnifiedDependency.toPackage(): Package? {
    // Dependencies without an artifact id or version cannot be mapped and yield null; the group id
    // may still be null.
    val artifactId = coordinates.artifactId ?: return null
    val version = coordinates.version ?: return null

    return Package(
            type = PackageType.maven,
            namespace = coordinates.groupId,
            name = artifactId,
            version = version
    )
}

fun DeclaredDependency.toPackageDeclaration(): PackageDeclaration? {
    return PackageDeclaration(unifiedDependency.toPackage() ?: return null, psiElement)
}

/**
 * Find classes by [fqnName] with current [LibraryScope].
 *
 * @return [PsiClass] by [fqnName] or null
 */
fun LibraryScope.findByFqn(fqnName: String): PsiClass? {
    return JavaPsiFacade
            .getInstance(project!!)
            .findClass(fqnName, this)
}

/**
 * Find classes by [shortName] with current [LibraryScope].
 *
 * @return [PsiClass] by [shortName] or null
 */
fun LibraryScope.findByShortName(shortName: String): PsiClass? {
    return PsiShortNamesCache
            .getInstance(project!!)
            .getClassesByName(shortName, this)
            .getOrNull(0)
}

/**
 * Gets root project dependencies from all components of passed [ProjectDependencies].
 *
 * @param[projectDependencies] [ProjectDependencies] root project dependencies
 * @return [Map] packages of the dependencies mapped to the root dependencies as [Package] from which they appeared
 */
fun rootDependencies(projectDependencies: ProjectDependencies): Map<Package, List<Package>> {
    return rootDependencies(
            projectDependencies.componentsDependencies.flatMap { it.compileDependenciesGraph.dependencies },
            JavaPackageUtilNodePackage,
            JavaPackageUtilNodeChildren
    )
}

/**
 * Gets root dependencies from dependencies nodes. This method walks the dependency graph below
 * each passed root node and maps every reached package to these root nodes.
 *
 * @param[rootNodes] [List<T>] list of nodes for exploring
 * @param[pkgMapper] [T.() -> Package] mapper from nodes to their packages
 * @param[getChildren] mapper from node to their children for exploring
 * @return [Map<Package, List<Package>>] packages of the reached nodes with the root packages they appeared from
 */
fun <T> rootDependencies(
        rootNodes: List<T>,
        pkgMapper: T.() -> Package?,
        getChildren: T.() -> List<T>
): Map<Package, List<Package>> {
    val logger = Logger.getInstance(loggerCategory)

    // Iterates over all nodes reachable from the given ones
    class GraphIterator(dependencies: List<T>) : IteratorUtils.AbstractObjectGraphIterator<T>(dependencies) {
        override fun getChildren(t: T): Collection<T> = t.getChildren().toMutableList()
    }

    // One mutable map is threaded through every root; the returned value is that map typed as
    // read-only.
    return rootNodes.fold(hashMapOf<Package, MutableList<Package>>()) { result, dep ->
        val rootPackage = dep.pkgMapper()
        // A root whose package cannot be mapped is skipped entirely, so none of its descendants
        // are recorded either.
        if (rootPackage == null) {
            logger.debug("Fail to parse package from $dep")
            return@fold result
        }

        // The root node itself is never mapped to its own package; only nodes reached from its
        // children get entries, so a root that is not also a descendant of another root is absent
        // from the result keys.
        for (child in GraphIterator(dep.getChildren()).asSequence().toList()) {
            val childPackage = child.pkgMapper()
            if (childPackage == null) {
                logger.debug("Fail to parse package from $child")
                continue
            }
            // A package reached from several roots, or twice from the same root, gets one entry
            // per occurrence, so the list may hold duplicates of a root package.
            result.getOrPut(childPackage) { LinkedList() }.add(rootPackage)
        }
        return@fold result
    }
}

/**
 * Creates [Package] from [Library] by name or [Library] descriptor.
 * Maven and Gradle packages only supported at the moment.
 *
 * @receiver [Library] instance for mapping
 * @return [Package] or null
 */
fun Library.createPackage(): Package? {
    val logger = Logger.getInstance(loggerCategory)
    return try {
        // The name is tried first; the repository descriptor is consulted only when the name does
        // not parse.
        var pkg = getPackageFromLibraryName(this)
        if (pkg == null)
            pkg = getPackageFromLibraryDescriptor(this)

        if (logger.isDebugEnabled && pkg == null) {
            logger.debug("cannot create package from library with presentableName: $presentableName")
        }

        pkg
    } catch (e: Throwable) {
        logger.warn(e)
        null
    }
}

private fun getPackageFromLibraryName(library: Library): Package? {
    // Falls back to the presentable name when the library is unnamed; the assertion throws if both
    // are null, which createPackage catches and logs.
    val name = (library.name ?: library.presentableName)!!
    val splitLibName = name.split(":")

    // Only names of exactly four colon-separated parts, such as "Maven: org.example:lib:1.0", are
    // parsed; the parts are trimmed, so the spaces after the colons are dropped.
    if (splitLibName.size == 4) {
        val (type, namespace, artifactName, version) = splitLibName

        // Both "Maven" and "Gradle" prefixes yield a maven package; any other prefix falls through
        // to null.
        packageTypes[type]?.let { pkgType ->
            return Package(pkgType,
                    namespace.trim(),
                    artifactName.trim(),
                    version.trim()
            )
        }
    }
    return null
}

private fun getPackageFromLibraryDescriptor(library: Library): Package? {
    val lib = library as? LibraryEx ?: return null

    // A disposed library is not queried for its properties.
    if (lib.isDisposed)
        return null

    val props = lib.properties as? RepositoryLibraryProperties ?: return null

    val descriptor = props.repositoryLibraryDescriptor ?: return null
    // All three coordinates are required; a descriptor missing any of them yields no package.
    if (descriptor.groupId != null && descriptor.artifactId != null && descriptor.version != null) {
        return Package(
                PackageType.maven,
                descriptor.groupId,
                descriptor.artifactId,
                descriptor.version
        )
    }

    return null
}

/**
 * Maps [DependencyNode] instance to [Package] (as [PackageType.maven]).
 * We assume that this node describes a maven dependency
 *
 * @receiver [DependencyNode] dependency node needed for mapping
 * @return [Package] or null
 * @see [Package]
 */
fun DependencyNode.createMavenPackage(): Package? {
    // A failure while building the package yields null instead of propagating.
    return runCatching {
        // Non-artifact nodes such as project nodes return null from the whole function rather than
        // a package.
        val node = this as? ArtifactDependencyNode ?: return null

        Package(
                PackageType.maven,
                node.group,
                node.module,
                node.version
        )
    }.getOrNull()
}

/**
 * Find [LibraryScope] instance where [Library] matches by [Package] passed.
 *
 * @receiver [Project]
 * @param[pkg] [Package] needed for search
 * @return [LibraryScope]
 */
fun Project.libraryScope(pkg: Package): LibraryScope? {
    val table = LibraryTablesRegistrar.getInstance().getLibraryTable(this)
    // Returns the first library in the project table whose package matches; libraries that cannot
    // be mapped never match.
    val library = table.libraries.find { lib ->
        lib.createPackage()?.let { it.matches(pkg) } == true
    } ?: return null

    return LibraryScope(this, library)
}

/**
 * Collect [LibraryDependency] for Java/JVM [Module]
 *
 * @param[module] [Module]
 * @return [List] of [LibraryDependency]
 */
fun javaLibraryDependencies(module: Module): List<LibraryDependency> {
    // A disposed module has no readable roots, so it contributes no dependencies.
    if (module.isDisposed)
        return emptyList()

    val dependencies = arrayListOf<LibraryDependency>()
    ModuleRootManager.getInstance(module)
            .orderEntries()
            .forEachLibrary(JavaPackageUtilLibraryCollector(dependencies))

    return dependencies
}
