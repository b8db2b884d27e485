/*
 * Reports vulnerable libraries per module as a global inspection, with no per-file pass. For each
 * module in scope it waits for headless package checks to finish and gathers the imported
 * dependencies that are not ignored. It keeps those whose checker status is Vulnerable and hands
 * them to reportProblems, which builds one problem descriptor per reported package and attaches
 * them to the module's reference entity. The total problem count is logged to usage statistics
 * after all modules are processed.
 */
package com.intellij.packageChecker.java

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInsight.daemon.impl.withUserDataCommon
import com.intellij.codeInspection.CommonProblemDescriptor
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.QuickFix
import com.intellij.codeInspection.ex.FINGERPRINT_DATA
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.fus.PackageCheckerUsageStat
import com.intellij.packageChecker.inspection.problemDescriptor.asFingerprintData
import com.intellij.packageChecker.service.HeadlessSynchronizationService
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.packageChecker.service.PackageService
import com.intellij.packageChecker.service.Vulnerable
import com.intellij.packageChecker.service.generateInspectionMessage
import com.intellij.packageChecker.service.isPackageIgnored
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.version.SingleVersion

private val logger = logger<VulnerableLibrariesGlobalInspection>()

public class VulnerableLibrariesGlobalInspection : GlobalInspectionTool() {
  // Returning false tells the global context not to build the reference graph for this tool, since
  // only modules and their dependencies are read.
  override fun isGraphNeeded(): Boolean = false

  override fun runInspection(
    scope: AnalysisScope,
    manager: InspectionManager,
    globalContext: GlobalInspectionContext,
    problemDescriptionsProcessor: ProblemDescriptionsProcessor,
  ) {
    val project = scope.project

    PackageCheckerUsageStat.runGlobalInspection.log(project)

    val packageChecker = PackageChecker.getInstance(project)
    val packageService = PackageService.getInstance(project)

    var problemsCount = 0

    // All project modules are walked and filtered against the scope one by one, so modules outside
    // the scope cost only the cancellation check.
    for (module in ModuleManager.getInstance(globalContext.project).modules) {
      ProgressManager.checkCanceled()

      if (!scope.containsModule(module)) continue

      // The wait runs inside the loop, once per module in scope; runBlockingCancellable lets an
      // inspection cancellation end it.
      val synchronizationService = HeadlessSynchronizationService.getInstance(project)
      runBlockingCancellable {
        synchronizationService.waitForCheckPackagesCompleted()
      }

      val packages = packageService.importedDependencies(module).filterNot { isPackageIgnored(project, it, module.name) }
      val declaredDependencies = packageService.declaredDependencies(module).filterNot { isPackageIgnored(project, it.pkg, module.name) }
      // Keyed by package so reportProblems can test declaration with a map lookup; if two
      // declarations share a package, the later one wins.
      val declarations = declaredDependencies.associateBy { it.pkg }

      // Any status other than Vulnerable, including a missing result, drops the package.
      val vulnerablePackages = packages.mapNotNull {
        val status = packageChecker.packageStatus(it)
        (status as? Vulnerable)?.vulnerablePackage
      }

      val supportsFixes = packageService.supportsFixes(module)

      val problems = reportProblems(vulnerablePackages, declarations, manager, module, supportsFixes, synchronizationService.isHeadlessMode())

      problemsCount += problems.size
      // Called even when problems is empty, which passes no descriptors for the module.
      problemDescriptionsProcessor.addProblemElement(globalContext.refManager.getRefModule(module), *problems.toTypedArray())
    }

    PackageCheckerUsageStat.globalInspectionResult.log(project, problemsCount)
  }

  // allRoots maps a package to the packages it is reached through; a package with no entry counts
  // as having no declared root.
  private fun hasDeclaredRoot(
    allRoots: Map<Package, List<Package>>,
    pkg: Package,
    declarations: Map<Package, PackageDeclaration>,
  ): Boolean = allRoots[pkg]?.any { declarations.containsKey(it) } ?: false

  // Walks the roots map depth-first, using the deque as a stack, and adds one dash of indent per
  // level. With roots C to [B] and B to [A], the result for C is "C", "-B", "--A" on separate
  // lines. The visited set stops cycles and prints a shared ancestor only once.
  private fun buildPackageTree(pkg: Package, roots: Map<Package, List<Package>>): String {
    val visited = mutableSetOf<Package>()
    val result = StringBuilder()
    val queue = ArrayDeque<Pair<Package, String>>(1)

    queue.addFirst(pkg to "")
    while (true) {
      val (currentPkg, indent) = queue.removeFirstOrNull() ?: break
      if (currentPkg in visited) continue
      visited += currentPkg
      result.append(indent).append(currentPkg.searchCoordinates).append("\n")

      // Because each parent is pushed to the front, the last-listed parent is printed first.
      roots[currentPkg]?.forEach { parent -> queue.addFirst(parent to "$indent-") }
    }

    return result.toString()
  }

  private fun reportProblems(
    vulnerablePackages: List<VulnerablePackage>,
    declarations: Map<Package, PackageDeclaration>,
    manager: InspectionManager,
    module: Module,
    supportsFixes: Boolean,
    headlessMode: Boolean,
  ): List<CommonProblemDescriptor> {
    val packageService = PackageService.getInstance(module.project)
    // Roots are computed once per module and shared by every vulnerable package and by the
    // headless tree.
    val allRoots = packageService.calculateRoots(module)

    return vulnerablePackages.mapNotNull { vulnerablePackage ->
      ProgressManager.checkCanceled()

      var fix: Array<QuickFix<*>> = emptyArray()
      // May be null, in which case no fix is offered and the message gets a null version.
      val call2action = vulnerablePackage.callToAction?.newVersion

      if (supportsFixes) {
        val declared = declarations.containsKey(vulnerablePackage.pkg)
        // When fixes are supported, packages that are declared or reached through a declared
        // package are left out of this global report entirely.
        if (declared || hasDeclaredRoot(allRoots, vulnerablePackage.pkg, declarations)) {
          logger.debug("Package: ${vulnerablePackage.pkg.searchCoordinates} is declared ($declared) or has a declared root, skipped in global inspection")
          return@mapNotNull null
        }
        if (call2action != null) {
          fix = if (declared) {
            arrayOf(ChangeVersionQuickfix(call2action.value, vulnerablePackage.pkg))
          } else {
            arrayOf(DeclarePackageFix(vulnerablePackage.pkg.copy(version = SingleVersion(call2action.value).value)))
          }
        }
      }

      // Headless runs add the module name and the dependency tree to the message and also log the
      // tree.
      val message = if (headlessMode) {
        val packageTree = buildPackageTree(vulnerablePackage.pkg, allRoots)
        logger.info("Package: ${vulnerablePackage.pkg.searchCoordinates}, tree: \n$packageTree")
        vulnerablePackage.generateInspectionMessage("inspection.template", call2action?.value, module.name, packageTree)
      } else {
        vulnerablePackage.generateInspectionMessage("inspection.template", call2action?.value)
      }

      // The fingerprint data is attached to the descriptor as user data after it is created.
      withUserDataCommon(manager.createProblemDescriptor(message, module, *fix)) {
        putUserData(FINGERPRINT_DATA, vulnerablePackage.asFingerprintData())
      }
    }
  }
}
