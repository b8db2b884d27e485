package com.intellij.packageChecker

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/**
 * Keeps one instance of each package, so the many models that read the same package share it.
 */
@Service(Service.Level.PROJECT)
class PackagesInterner {
  private val packages = ConcurrentHashMap<Package, Package>()

  fun intern(pkg: Package): Package = packages.putIfAbsent(pkg, pkg) ?: pkg

  fun getPypiPackage(name: String, version: String): Package = intern(Package(PackageType.pypi, null, name, version))

  companion object {
    fun getInstance(project: Project): PackagesInterner = project.service()
  }
}
