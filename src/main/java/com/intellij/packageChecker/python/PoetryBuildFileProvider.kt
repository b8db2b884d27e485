/*
 * Reads dependency information for Poetry projects from a pyproject.toml and the poetry.lock
 * beside it in the same directory, always inside read actions where PSI is queried. Locked
 * packages come from the [[package]] tables of poetry.lock and are interned per project, and
 * declarations are those locked packages whose name is also a key under
 * [tool.poetry.dependencies]. Version updates rewrite that key's value in a write action.
 * Dependency roots are computed by building a name-to-requirements map from poetry.lock and
 * handing it, with the locked packages, to dependencyRoots, which walks the requirements
 * transitively.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.packageChecker.PackagesInterner
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.util.PsiHelperUtil
import com.intellij.psi.PsiFile
import com.jetbrains.python.extensions.toPsi
import com.jetbrains.python.sdk.getBaseDir
import com.jetbrains.python.sdk.poetry.getPoetryLock
import com.jetbrains.python.sdk.poetry.getPyProjectToml
import org.jetbrains.security.package_.Package
import org.toml.lang.psi.TomlArrayTable
import org.toml.lang.psi.TomlFile
import org.toml.lang.psi.TomlKeyValue
import org.toml.lang.psi.TomlTable

class PoetryBuildFileProvider(
    val project: Project
) : BuildFileProvider {

    override val id: String = "python-poetry-build-file"

    override fun supports(file: PsiFile): Boolean {
        return file.name == "pyproject.toml"
    }

    override fun supports(module: Module): Boolean {
        return ReadAction.compute<Boolean, RuntimeException> {
            val baseDir = module.getBaseDir()
            // Only checks that the file exists in the module's base directory; a module with no
            // base directory is unsupported.
            baseDir?.findChild("pyproject.toml") != null
        }
    }

    override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> {
        return ReadAction.compute<List<PackageDeclaration>, RuntimeException> {
            if (file.name != "pyproject.toml" || file !is TomlFile) {
                return@compute emptyList()
            }

            // Without a poetry.lock in the same directory nothing is reported, even when
            // dependencies are declared.
            val poetryLockFile = file.parent?.findFile("poetry.lock") as? TomlFile ?: return@compute emptyList()

            // Keys are compared by their raw text, so a quoted key or a name that differs in case
            // from the lock entry will not match.
            val declaredDependencies = file.children.asSequence().filterIsInstance<TomlTable>()
                .filter { it.header.key?.text == "tool.poetry.dependencies" }
                .flatMap { it.children.filterIsInstance<TomlKeyValue>() }
                .associateBy { it.key.text }

            importedPackages(poetryLockFile)
                .filter { declaredDependencies.containsKey(it.name) }
                .map { pkg ->
                    val dep = declaredDependencies[pkg.name]!!

                    // The range starts at 0 and spans the whole key-value element, key and value
                    // together, relative to that element.
                    PackageDeclaration(pkg, dep, TextRange(0, dep.textLength))
                }
        }
    }

    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
        if (file.name != "pyproject.toml" || file !is TomlFile) {
            return
        }

        // Only the first [tool.poetry.dependencies] table and the first matching key in it are
        // edited; if either is missing, the file is left unchanged.
        val targetPsiTable = file.children.asSequence().filterIsInstance<TomlTable>()
            .firstOrNull { it.header.key?.text == "tool.poetry.dependencies" } ?: return

        val targetPsiElement = targetPsiTable.children.filterIsInstance<TomlKeyValue>()
            .firstOrNull { it.key.text == pkg.name } ?: return

        val versionToReplace = targetPsiElement.value ?: return

        ApplicationManager.getApplication().runWriteAction {
            // Quoting makes the new value a TOML string, so an inline-table value such as {version
            // = "1.0"} is replaced as a whole by that string; if no element can be built, nothing
            // changes.
            val psiElement = PsiHelperUtil.makePsiElementFromText("\"$version\"", project) ?: return@runWriteAction

            versionToReplace.replace(psiElement)
        }
    }

    override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) {
        // The file is found under a read action; the update's write action runs after it.
        val tomlFile = ReadAction.compute<TomlFile?, RuntimeException> {
            module.getPyProjectToml()?.toPsi(project) as? TomlFile
        } ?: return

        updatePackageDeclaration(tomlFile, pkg, version)
    }

    override fun declarePackage(file: PsiFile, pkg: Package) {
    }

    override fun declarePackage(module: Module, pkg: Package) {
    }

    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
        // The requested packages are ignored: every locked package maps to the locked packages that
        // require it, directly or not, after the [package.dependencies] tables of poetry.lock.
        val lockFile = (if (file.name == "poetry.lock") file else file.parent?.findFile("poetry.lock")) as? TomlFile ?: return emptyMap()
        // Keyed by the lower-case package name; each value holds the raw dependency keys with
        // quotes removed.
        val requires = mutableMapOf<String, List<String>>()
        // Tracks the most recent [[package]], because a [package.dependencies] table belongs to
        // the package entry above it.
        var current: String? = null
        for (table in lockFile.children) {
            if (table is TomlArrayTable && table.header.key?.text == "package") {
                // An entry with no name sets current to null, so a dependencies table that follows
                // it is skipped.
                current = table.entries.firstOrNull { it.key.text == "name" }?.value?.text?.removeSurrounding("\"")?.lowercase()
            } else if (table is TomlTable && table.header.key?.text == "package.dependencies") {
                current?.let { requires[it] = table.entries.map { e -> e.key.text.removeSurrounding("\"") } }
            }
        }
        return dependencyRoots(importedPackages(file), requires)
    }

    override fun importedPackages(module: Module): List<Package> {
        return ReadAction.compute<List<Package>, RuntimeException> {
            val tomlFile = module.getPoetryLock()?.toPsi(project) as? TomlFile ?: return@compute emptyList()

            importedPackages(tomlFile)
        }
    }

    override fun importedPackages(file: PsiFile): List<Package> {
        return ReadAction.compute<List<Package>, RuntimeException> {
            if (file.name != "pyproject.toml" && file.name != "poetry.lock") {
                return@compute emptyList()
            }

            val lockFile = if (file.name == "pyproject.toml") {
                file.parent?.findFile("poetry.lock") as? TomlFile ?: return@compute emptyList()
            } else {
                file as? TomlFile ?: return@compute emptyList()
            }

            val packageInterner = PackagesInterner.getInstance(project)

            lockFile
                .children.asSequence()
                .filterIsInstance<TomlArrayTable>()
                .filter { it.header.key?.text == "package" }
                .mapNotNull { table ->
                    // Each [[package]] entry of the lock file carries the resolved name and version
                    val values = table.entries.associate { it.key.text to it.value?.text?.removeSurrounding("\"") }
                    // Entries missing a name or version are dropped rather than interned with
                    // partial data.
                    val name = values["name"] ?: return@mapNotNull null
                    val version = values["version"] ?: return@mapNotNull null

                    packageInterner.getPypiPackage(name, version)
                }
                .toList()
        }
    }
}

/**
 * Each of [imported] mapped to the imported packages that require it, directly or not; [requires] gives
 * the names a package (by lower-case name) requires.
 */
internal fun dependencyRoots(imported: List<Package>, requires: Map<String, List<String>>): Map<Package, List<Package>> {
    val reached = imported.associateWith { root ->
        val names = mutableSetOf<String>()
        // Names are lower-cased on lookup and on dequeue, since the map is keyed in lower case
        // while the dependency keys keep their original case.
        val queue = ArrayDeque(requires[root.name.lowercase()].orEmpty())
        // The visited set ends the walk on cycles: with a requiring b and b requiring a, a's walk
        // adds b, then a, and then finds b already seen and stops.
        while (queue.isNotEmpty()) queue.removeFirst().lowercase().let { if (names.add(it)) queue += requires[it].orEmpty() }
        names
    }
    // For a requiring b and b requiring c, reached gives a = {b, c}, b = {c} and c = {}, so the
    // result maps a to [], b to [a] and c to [a, b]; a package is never listed as its own root.
    return imported.associateWith { pkg -> imported.filter { it != pkg && pkg.name.lowercase() in reached.getValue(it) } }
}
