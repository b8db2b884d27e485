// Stand-in for the host's Python support: the package manager of a Python SDK. The installed packages
// are read from the SDK's site-packages folder on disk (each *.dist-info / *.egg-info entry). A change of a
// Python build or lock file on disk is told on PACKAGE_MANAGER_TOPIC.
package com.jetbrains.python.packaging

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.messages.Topic
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.PythonVirtualEnvSdk
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class PyPackageManager private constructor(val sdk: Sdk) {

  /** Told when the packages of an SDK have been (re)read; publish on [PACKAGE_MANAGER_TOPIC]. [sdk] is null for a module without one. */
  fun interface Listener {
    fun packagesRefreshed(sdk: Sdk?)
  }

  /** The installed packages, sorted by name, read afresh from site-packages; null when the SDK has none. */
  val packages: List<PyPackage>?
    get() {
      val sitePackages = sitePackages() ?: return null
      return sitePackages.listFiles().orEmpty()
        .filter { it.name.endsWith(".dist-info") || it.name.endsWith(".egg-info") }
        .mapNotNull(::readPackage)
        .sortedBy { normalizePackageName(it.name) }
    }

  private fun sitePackages(): File? =
    (sdk as? PythonVirtualEnvSdk)?.sitePackages ?: sdk.homePath?.let { PythonSdkUtil.findSitePackages(File(it)) }

  companion object {
    @JvmField
    val PACKAGE_MANAGER_TOPIC: Topic<Listener> = Topic("Python package manager", Listener::class.java)

    private val managers = ConcurrentHashMap<Sdk, PyPackageManager>()

    private val PYTHON_FILES = setOf("requirements.txt", "setup.py", "Pipfile", "Pipfile.lock", "pyproject.toml", "poetry.lock")

    init {
      // A changed Python build or lock file, or an installed package's metadata, tells the file's project on the topic.
      VirtualFileManager.listeners += { file ->
        val project = ProjectLocator.guessProjectForFile(file)
        if (project != null && (file.name in PYTHON_FILES || "site-packages" in file.path)) {
          val module = ModuleUtilCore.findModuleForFile(file, project)
          project.messageBus.syncPublisher(PACKAGE_MANAGER_TOPIC).packagesRefreshed(PythonSdkUtil.findPythonSdk(module))
        }
      }
    }

    @JvmStatic
    fun getInstance(sdk: Sdk): PyPackageManager = managers.computeIfAbsent(sdk) { PyPackageManager(it) }

    /**
     * One installed package from a `name-version.dist-info` / `.egg-info` entry: Name and Version from its
     * METADATA or PKG-INFO headers (an .egg-info may itself be that file), else from the entry's name.
     */
    @JvmStatic
    fun readPackage(entry: File): PyPackage? {
      val metadata = when {
        entry.isFile -> entry
        else -> listOf("METADATA", "PKG-INFO").map { File(entry, it) }.firstOrNull { it.isFile }
      }
      var name: String? = null
      var version: String? = null
      val requirements = mutableListOf<PyRequirement>()
      metadata?.useLines { lines ->
        for (line in lines) {
          if (line.isBlank()) break // end of the header block
          when {
            name == null && line.startsWith("Name:", ignoreCase = true) -> name = line.substringAfter(':').trim()
            version == null && line.startsWith("Version:", ignoreCase = true) -> version = line.substringAfter(':').trim()
            line.startsWith("Requires-Dist:", ignoreCase = true) && "extra ==" !in line ->
              PyRequirementParser.parseLine(line.substringAfter(':').trim())?.let { requirements += it }
          }
        }
      }
      val parts = entry.name.substringBeforeLast('.').split('-')
      val n = name?.ifEmpty { null } ?: parts.first().ifEmpty { return null }
      val v = version?.ifEmpty { null } ?: parts.getOrNull(1) ?: return null
      return PyPackage(n, v, requirements)
    }
  }
}
