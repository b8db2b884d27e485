// Stand-in for the host's Python support: the Python SDK of a module is the virtual environment
// found in the module's folder on the real disk.
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** A virtual environment at [homePath]; [sitePackages] is its folder of installed packages. */
class PythonVirtualEnvSdk(override val name: String, override val homePath: String, val sitePackages: File) : Sdk {
  override fun equals(other: Any?) = other is PythonVirtualEnvSdk && other.homePath == homePath
  override fun hashCode() = homePath.hashCode()
  override fun toString() = "Python SDK $name ($homePath)"
}

object PythonSdkUtil {
  /** Folder names looked at, in order, inside the module's folder. */
  private val VENV_FOLDERS = listOf("venv", ".venv", "env")

  /** The module's virtual environment: the first of venv, .venv, env holding site-packages; null when none. */
  @JvmStatic
  fun findPythonSdk(module: Module?): Sdk? {
    val base = module?.getBaseDir() ?: return null
    for (folder in VENV_FOLDERS) {
      val home = File(base.path, folder)
      val sitePackages = findSitePackages(home) ?: continue
      return PythonVirtualEnvSdk("${module.name} ($folder)", home.path, sitePackages)
    }
    return null
  }

  /** The site-packages folder of [home]: lib/python3.x/site-packages (POSIX layout) or Lib/site-packages (Windows layout). */
  @JvmStatic
  fun findSitePackages(home: File): File? {
    if (!home.isDirectory) return null
    val lib = File(home, "lib")
    lib.listFiles()
      ?.filter { it.isDirectory && it.name.startsWith("python") }
      ?.sortedByDescending { it.name }
      ?.map { File(it, "site-packages") }
      ?.firstOrNull { it.isDirectory }
      ?.let { return it }
    return File(home, "Lib/site-packages").takeIf { it.isDirectory }
  }
}

/** The module's folder. */
fun Module.getBaseDir(): VirtualFile? = moduleFile
