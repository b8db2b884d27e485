package com.intellij.packageChecker.service

import com.intellij.ide.PowerSaveMode
import com.intellij.internal.statistic.DeviceIdManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.ResourceUrl
import com.intellij.packageChecker.model.SERVER_URL_PROPERTY
import com.intellij.packageChecker.model.VulnerabilitiesRepositoryServer
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl
import com.intellij.packageChecker.toolwindow.ProjectDependencyView
import java.time.LocalDateTime
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import org.jetbrains.security.ClientData
import org.jetbrains.security.VulnerabilitiesRepository
import org.jetbrains.security.package_.Package

internal val logger = Logger.getInstance("#com.intellij.packageChecker.service")

/** Parent of the package checker's project-level disposables. */
@Service(Service.Level.PROJECT)
class PackageCheckerDisposable : Disposable {
  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): PackageCheckerDisposable = project.service()
  }
}

/** The id the vulnerability server knows this user by. */
@Service(Service.Level.APP)
class UidProvider {
  val uid: String = DeviceIdManager.getOrGenerateId(object : DeviceIdManager.DeviceIdToken {}, "PackageCheckerUser")
}

/** Holds the dependency view that is told when package statuses change. */
@Service(Service.Level.PROJECT)
class FindBugsProvider {
  @Volatile
  var activeView: ProjectDependencyView? = null

  companion object {
    fun getInstance(project: Project): FindBugsProvider = project.service()
  }
}

/**
 * Lets headless runs (command line, tests) wait until every collected package has a status.
 */
@Service(Service.Level.PROJECT)
class HeadlessSynchronizationService(private val project: Project) {
  fun rewrites(pkg: Package): Package = pkg

  fun isHeadlessMode(): Boolean = com.intellij.openapi.application.ApplicationManager.getApplication().isHeadlessEnvironment

  suspend fun waitForCheckPackagesCompleted() {
    val checker = PackageChecker.getInstance(project)
    // A status counts once it was checked at or after the last requested re-check.
    combine(ProjectDependenciesModelImpl.getInstance(project).allPackages, checker.vulnerabilitiesFlow, checker.recheckTime) { packages, statuses, recheck ->
      packages.isFullyCollected && packages.all.all { ((statuses[rewrites(it)] as? Checked)?.checkTime?.time ?: return@combine false) >= recheck }
    }.first { it }
  }

  companion object {
    fun getInstance(project: Project): HeadlessSynchronizationService = project.service()
  }
}

/**
 * The declared packages found by the last scan of the project.
 */
@Service(Service.Level.PROJECT)
class ProjectDependenciesModelState {
  data class State(val packages: Set<Package> = emptySet())

  @Volatile
  var state = State()
    private set

  fun isEmpty(): Boolean = state.packages.isEmpty()

  fun updateState(packages: Set<Package>) {
    state = State(packages)
  }

  companion object {
    fun getInstance(project: Project): ProjectDependenciesModelState = project.service()
  }
}

/** Emits once at start and again each time power-save mode is turned off. */
fun getPowerSaveModeDisabledFlow(application: Application): Flow<Unit> = callbackFlow {
  if (!PowerSaveMode.isEnabled()) send(Unit)
  val connection = application.messageBus.connect()
  connection.subscribe(PowerSaveMode.TOPIC, PowerSaveMode.Listener {
    if (!PowerSaveMode.isEnabled()) trySend(Unit)
  })
  awaitClose { connection.disconnect() }
}

/** The vulnerability server client; the [SERVER_URL_PROPERTY] setting points it at another server. */
@Suppress("RedundantSuspendModifier")
suspend fun getRepository(userId: String, deviceToken: String, applicationMode: Int): VulnerabilitiesRepository {
  val clientData = ClientData(userId, deviceToken, applicationMode)
  val url = System.getProperty(SERVER_URL_PROPERTY) ?: return VulnerabilitiesRepositoryServer(clientData)
  return VulnerabilitiesRepositoryServer(clientData, ResourceUrl(url, LocalDateTime.now().plusHours(1)))
}
