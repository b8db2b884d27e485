// Stand-in for the host's Python support: an installed package and its match against a requirement.
package com.jetbrains.python.packaging

/** [requirements]: what the package requires (its Requires-Dist lines without an extra). */
data class PyPackage(val name: String, val version: String, val requirements: List<PyRequirement> = emptyList()) {
  /** Same project name under PEP 503 normalisation, and [version] satisfies every clause of [requirement]. */
  fun matches(requirement: PyRequirement): Boolean =
    normalizePackageName(name) == normalizePackageName(requirement.name) &&
      requirement.versionSpecs.all { it.matches(version) }

  override fun toString() = "$name $version"
}
