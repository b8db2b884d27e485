/*
 * Maps qualified names of vulnerable functions to call results for one module, so inspections can
 * report calls into vulnerable libraries. The library list is read either on demand or by
 * refreshLibraries. vulnerableElements joins that list with the checker's current status map and
 * keeps the result until either of the two changes. registerProblemIfVulnerable looks a name up in
 * that map. It then points the report at the module's declaration of the package, attaches the
 * vulnerability popup and tags the descriptor with a related-problems hash.
 */
package com.intellij.packageChecker.service

import com.intellij.codeInspection.ProblemDescriptorBase
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.PreProcessedVulnerablePath
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl
import com.intellij.packageChecker.toolwindow.preview.PackageHtmlRenderer
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import org.jetbrains.security.package_.Package

/** The vulnerable-API view of one module: the libraries it uses, read again on refresh, and the vulnerable functions of those the checker found vulnerable. */
@Service
class VulnerableApiService(private val module: Module) {
  /**
   * Null until the first read. It is replaced by each refreshLibraries call or by the first
   * lookup.
   */
  @Volatile
  var libraries: List<LibraryDependency>? = null
    private set

  suspend fun refreshLibraries() {
    // Runs inside a read action so the dependency model is read under a read lock.
    libraries = readAction { ProjectDependenciesModelImpl.getInstance(module.project).libraryDependencies(module) }
  }

  /**
   * The libraries and statuses a result was built from, stored with that result. It is reused only
   * while both are the very same objects.
   */
  private var cache: Triple<Any?, Any?, Map<String, VulnerableApiCallResult>>? = null

  /** The call result of each vulnerable function's qualified name, from the current libraries and package statuses. */
  private fun vulnerableElements(): Map<String, VulnerableApiCallResult> {
    val project = module.project
    // If nothing has been loaded yet, the libraries are read now and kept, so later calls reuse
    // this list.
    val libs = libraries ?: ProjectDependenciesModelImpl.getInstance(project).libraryDependencies(module).also { libraries = it }
    val statuses = PackageChecker.getInstance(project).vulnerabilitiesFlow.value
    // This compares by identity, not by contents. Any new library list or new status map rebuilds
    // the result.
    cache?.takeIf { it.first === libs && it.second === statuses }?.let { return it.third }
    val result = HashMap<String, VulnerableApiCallResult>()
    for (library in libs) {
      // Libraries that yield no package are skipped, as are packages whose status is not
      // Vulnerable.
      val pkg = library.createPackage() ?: continue
      val vulnerable = statuses[pkg] as? Vulnerable ?: continue
      for (vulnerability in vulnerable.vulnerablePackage.vulnerabilities) {
        for (function in vulnerability.vulnerableFunctions) {
          // A function name is split into its parts, so "a.b.c" becomes ["a", "b", "c"]. Each
          // library decides which qualified names those parts stand for.
          for (fqn in library.getVulnerableElementQualifiedNames(project, PreProcessedVulnerablePath(function.split('.')))) {
            val known = result[fqn]
            // When several vulnerabilities list the same name, the entry keeps them all in the
            // order they were met. No navigatable is set here; each report adds its own through a
            // copy.
            result[fqn] = VulnerableApiCallResult(true, pkg, null, known?.vulnerabilityInfo.orEmpty() + vulnerability)
          }
        }
      }
    }
    cache = Triple(libs, statuses, result)
    return result
  }

  /** True when a vulnerable function has the simple name [name]. */
  fun isSuspiciousMethodName(name: String): Boolean = vulnerableElements().keys.any { it.substringAfterLast('.') == name }

  /** Reports [element] when [fqn] names a vulnerable function of a library of the module. */
  fun registerProblemIfVulnerable(fqn: String, holder: ProblemsHolder, element: PsiElement) {
    // Names that are not vulnerable return without a report.
    val found = vulnerableElements()[fqn] ?: return
    val pkg = found.pkg ?: return
    // This takes the module's first declaration of the same package. It is null when the module
    // declares none, and then the report has no navigation target and no related-problems tag.
    val declaration = ProjectDependenciesModelImpl.getInstance(module.project).declaredDependencies(module).firstOrNull { it.pkg == pkg }
    // The copy leaves the cached entry unchanged.
    val call = found.copy(navigatable = declaration?.psiElement as? Navigatable)
    val popup = PackageHtmlRenderer.getVulnerableApiPopup(call.vulnerabilityInfo, PackageCheckerBundle.message("vulnerable.api.inspection.name"), pkg)
    // The highlight type comes from the package's current status as the checker reports it.
    val descriptor = object : ProblemDescriptorBase(element, PackageCheckerBundle.message("vulnerable.api.usage.problem", fqn, pkg.name, pkg.version),
                                                     null, (statusOf(pkg) as Vulnerable).problemHighlightType, null, popup), UserDataHolderEx {}
    // The hash links this usage to the problems reported on the declaration.
    declaration?.let { VulnerableApiServiceRelatedProblemsTag(pkg, it.psiElement).invoke(descriptor) }
    holder.registerProblem(descriptor)
  }

  private fun statusOf(pkg: Package) = PackageChecker.getInstance(module.project).packageStatus(pkg)

  companion object {
    // There is one instance per module.
    @JvmStatic fun getInstance(module: Module): VulnerableApiService = module.service()
  }
}
