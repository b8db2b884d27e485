package com.intellij.packageChecker

import org.jetbrains.security.package_.Package

/** The package without its version, so an imported package meets the declaration it comes from. */
fun Package.matchCoordinates(): String = "$type:${namespace?.lowercase()}:${name.lowercase()}"
