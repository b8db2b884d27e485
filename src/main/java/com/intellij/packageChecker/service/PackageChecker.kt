/*
 * Tracks a per-project map from dependency packages to their vulnerability status, refreshing it
 * in the background through a remote vulnerabilities repository. Package sets from the project
 * dependency model go through updateCacheOnTrigger and updateCache. updateCache keeps some cached
 * results and sends the remaining packages to checkPackages. The results are published in a state
 * flow. A second coroutine folds that flow into CacheDiff values and pushes only changed status
 * classes, as strings, to the active view. All coroutines run in this service's own scope, which
 * dispose cancels.
 */
package com.intellij.packageChecker.service

import com.intellij.internal.statistic.DeviceIdManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl
import com.intellij.packageChecker.toolwindow.controller.PackageCheckerViewService
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.update
import kotlin.coroutines.CoroutineContext
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.security.ApplicationMode
import org.jetbrains.security.VulnerabilitiesRepository
import org.jetbrains.security.exceptions.AnalysisException
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

@Service(Service.Level.PROJECT)
@ObsoleteCoroutinesApi
class PackageChecker(private val project: Project) : Disposable, CoroutineScope {
  /**
   * Registering under PackageCheckerDisposable makes dispose run, and the scope get cancelled,
   * when that parent is disposed.
   */
  init {
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
  }

  /**
   * With a SupervisorJob, a failure in one launched coroutine does not cancel the other collectors
   * in this scope.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineName("VulnerabilitiesPackageChecker")
  private val shouldNotifyOnError = MutableStateFlow(true)

  /**
   * userId, deviceToken and applicationModeLiteral are passed unchanged to getRepository on every
   * call.
   */
  private val userId = service<UidProvider>().uid
  private val deviceToken = DeviceIdManager.getOrGenerateId(object : DeviceIdManager.DeviceIdToken {}, "PackageChecker")
  val applicationModeLiteral = obtainApplicationModeLiteral()

  /**
   * Three hours, that is 10,800,000 ms, is used both as the ticker period and in the cache
   * threshold of updateCache.
   */
  private var refreshTime: Long = Duration.ofHours(3).toMillis()

  /* receive as a flow produces elements from receiver channel in fan-out fashion:
   * each tick is delivered to only one of the collectors.
   * The first tick comes immediately, the following ticks are delivered after the period.
   */
  private val timerFlow = ticker(refreshTime, 0, coroutineContext).receiveAsFlow()

  /** The time of the last requested re-check: statuses from before it are not reused. */
  internal val recheckTime = MutableStateFlow(0L)

  /** Checks every package of the project again, also those checked within the refresh time. */
  fun recheck() {
    recheckTime.value = Date().time
  }
  /**
   * Property initializers run in declaration order, so the coroutine this launches can already
   * read refreshTime and the identity values above.
   */
  var vulnerabilitiesFlow: StateFlow<Map<Package, PackageStatus>> = createCheckedPackagesFlow()

  init {
    launch {
      // runningFold starts from an empty CacheDiff, and filter lets a map through only when its
      // key set or some status class differs. For example, a Safe entry replaced by a Safe entry
      // with a new date is not forwarded.
      vulnerabilitiesFlow
        .runningFold(CacheDiff(), CacheDiff::updated)
        .filter { it.wasChanged }
        .collectLatest { diff ->
          // todo: make this debounce? when a lot of packages are recognized as vulnerable
          FindBugsProvider.getInstance(project).activeView?.cacheChanged(diff.cache.mapValues {
            // The when covers each status type, so adding a status type requires a new string
            // branch here.
            when (it.value) {
              is Vulnerable -> "vulnerable"
              is Safe -> "clean"
              is Unchecked -> "not checked"
              is Checking -> "checking"
              is Error -> "error"
              is Malicious -> "malicious"
              is CorrectnessError -> "dependency model error"
            }
          })
        }
    }
  }

  /**
   * Both branches first attempt the error notification. AnalysisException waits 60,000 ms and
   * answers true, and any other throwable answers false.
   */
  private suspend fun retryChecking(cause: Throwable): Boolean {
    showServerErrorMessage()
    return when (cause) {
      is AnalysisException -> {
        logger.warn("Server exception", cause)
        delay(60 * 1000)
        true
      }
      else -> {
        logger.warn("Unexpected exception", cause)
        false
      }
    }
  }

  private suspend fun checkPackages(packagesToCheck: Iterable<Package>): Map<Package, Checked> {
    val now = Date()
    val vulnerabilities = getRepository().getVulnerabilities(packagesToCheck)
    // A repository status of "MALICIOUS" becomes Malicious; any other returned entry becomes
    // Vulnerable.
    val maliciousAndVulnerable = vulnerabilities.associate { vulnerablePackage -> vulnerablePackage.pkg to if (vulnerablePackage.status == "MALICIOUS") Malicious(MaliciousPackage(vulnerablePackage), now) else Vulnerable(vulnerablePackage, now) }
    val clean = packagesToCheck.associateWith { pkg -> Safe(pkg, now) }
    // Every package starts as Safe, and in map plus the right-hand entries win. If A and B are
    // checked and only B comes back as MALICIOUS, the result is A Safe and B Malicious, with one
    // shared timestamp.
    return clean + maliciousAndVulnerable
  }

  fun packageStatus(pkg: Package): PackageStatus {
    // A package missing from the current map is reported as a new Unchecked rather than null.
    return vulnerabilitiesFlow.value[pkg] ?: Unchecked(pkg)
  }

  /**
   * The return type Nothing reflects that this collect does not finish normally; it ends only by
   * cancellation or an exception.
   */
  private suspend fun updateCacheOnTrigger(checkedState: MutableStateFlow<Map<Package, Checked>>): Nothing {
    val dependenciesModel = ProjectDependenciesModelImpl.getInstance(project)
    val synchronizationService = HeadlessSynchronizationService.getInstance(project)
    dependenciesModel
      .allPackages
      .combine(recheckTime) { packages, _ -> packages }
      .collect { packages ->
        val actualPackages = packages.all.mapTo(mutableSetOf(), synchronizationService::rewrites)
        // If the compare-and-set fails, update re-runs the lambda, which repeats the repository
        // call in updateCache.
        checkedState.update { cachedState ->
          updateCache(actualPackages, cachedState)
        }
      }
    // Neither flow completes, so the collect above ends only by cancellation or an exception.
    awaitCancellation()
  }

  data class CacheDiff(val cache: Map<Package, PackageStatus> = emptyMap(), val wasChanged: Boolean = false) {
    fun updated(newCache: Map<Package, PackageStatus>) =
      CacheDiff(newCache, wasChanged = isChanged(newCache))

    /**
     * Only the class of each status is compared, so a change of content within the same class does
     * not count as a change.
     */
    fun isChanged(newCache: Map<Package, PackageStatus>): Boolean =
      if (cache.keys != newCache.keys) true
      else newCache.any { (pkg, status) -> cache[pkg]?.let { it::class } != status::class }
  }

  /* returns the state of checked packages, which is kept up to date in the background
   * */
  private fun createCheckedPackagesFlow(): StateFlow<Map<Package, Checked>> {
    val checkedState = MutableStateFlow(emptyMap<Package, Checked>())
    launch {
      val application = ApplicationManager.getApplication()
      // collectLatest cancels the running updateCacheOnTrigger whenever the flow emits again, then
      // starts a fresh one.
      getPowerSaveModeDisabledFlow(application)
        .collectLatest {
          // A failed check goes to retryChecking, which shows the error notification and decides
          // whether to try again.
          flow<Unit> { updateCacheOnTrigger(checkedState) }.retry { retryChecking(it) }.collect()
        }
    }
    return checkedState
  }

  private suspend fun updateCache(packages: Iterable<Package>, cache: Map<Package, Checked>): Map<Package, Checked> {
    // An empty package set clears the whole cache rather than keeping old entries.
    if (packages.none()) return emptyMap()
    val now = Date().time
    val updateTimeThreshold = maxOf(now - refreshTime, recheckTime.value)
    // ensureActive makes this loop respond to cancellation on each element. A package checked
    // within the last refreshTime and since the last recheck is reused, and any package with no
    // fresh cache entry goes to actualPackages.
    val (cached, actualPackages) = packages.partition { coroutineContext.ensureActive(); cache[it]?.checkTime?.let { checkTime -> checkTime.time > updateTimeThreshold } ?: false }
    val cachedSet = cached.toSet()
    val checked = checkPackages(actualPackages)
    // Cache entries for packages that are no longer in packages are dropped here.
    return checked + cache.filterKeys { it in cachedSet }
  }

  fun reportFP(pkg: Package, vulnerability: Vulnerability) {
    // The report runs on its own, with no result returned. IllegalStateException is logged at
    // debug level and any other exception at warn level.
    launch {
      try {
        getRepository().reportFalsePositive(pkg, vulnerability)
      } catch (e : IllegalStateException) {
        logger.debug("Failed to report false-positive", e)
      }
      catch (e: Exception) {
        logger.warn("Caught unexpected exception during reporting false-positive vulnerability data", e)
      }
    }
  }

  private fun obtainApplicationModeLiteral(): Int {
    return try {
      val application = ApplicationManager.getApplication()
      // Branch order matters: headless or unit-test mode wins over everything else, and EAP
      // together with internal gives Nightly before the EAP-only branch is reached.
      val current = when {
        application.isHeadlessEnvironment || application.isUnitTestMode -> ApplicationMode.IdeHeadlessService
        application.isCommandLine -> ApplicationMode.IdeCommandLine
        application.isEAP && application.isInternal -> ApplicationMode.Nightly
        application.isEAP -> ApplicationMode.EAP
        application.isInternal -> ApplicationMode.Internal
        else -> ApplicationMode.User
      }
      current.ordinal
    } catch (e: Exception) {
      logger.debug(e)
      ApplicationMode.ErrorGettingAppMode.ordinal
    }
  }

  @VisibleForTesting
  suspend fun getRepository(): VulnerabilitiesRepository = getRepository(userId, deviceToken, applicationModeLiteral)

  companion object {
    fun getInstance(project: Project): PackageChecker = project.service()
  }

  private suspend fun showServerErrorMessage() {
    shouldNotifyOnError.update {
      // Because && short-circuits, the notification is tried only while the flag is true, and the
      // flag turns false once a notification is shown.
      it && !PackageCheckerViewService.getInstance(project).tryShowErrorNotification(
        PackageCheckerBundle.message("notification.dependency.checker.error.message.fail"))
    }
  }

  override fun dispose() {
    // Cancelling the context job stops the ticker and every coroutine launched from this scope.
    coroutineContext.cancel()
  }
}
