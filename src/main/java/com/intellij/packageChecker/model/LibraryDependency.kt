/*
 * Defines a dependency that can produce a Package for checking and report the vulnerable element
 * names for a path, plus a shared, lenient JSON mapper.
 */
package com.intellij.packageChecker.model

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.openapi.project.Project
import org.jetbrains.security.package_.Package

interface LibraryDependency {
  fun getVulnerableElementQualifiedNames(project: Project, path: PreProcessedVulnerablePath): Set<String>
  fun createPackage(): Package?

  companion object {
    // Ignores unknown JSON properties instead of failing.
    val om: ObjectMapper = ObjectMapper()
      .registerKotlinModule()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  }
}
