@file:JvmName("PackageCheckerLinkHandlerKt")

package com.intellij.packageChecker.toolwindow.preview

import com.intellij.openapi.diagnostic.Logger

// Only references starting with one of these prefixes are opened in the browser
internal val TRUSTED_HOSTS = listOf("https://devhub.checkmarx.com/", "https://osv.dev/")
/**
 * Path words that select which branch handleLink takes; parsing removes them together with the
 * following '?'.
 */
internal const val DEPENDENCY = "dependency"
internal const val CVE = "cve"
internal const val REFERENCE = "reference"
internal const val INSPECTION = "inspection"
internal const val MODULE_MODEL_ID = "moduleModelId"
internal const val PKG_COORDINATES = "pkgCoordinates"
/**
 * Anchor that precedes every link built by LinkHandlerUtil.
 */
internal const val PREFIX = "#package_checker"
internal val logger = Logger.getInstance(PackageCheckerLinkHandler::class.java)
