/*
 * True only when the imported set exists and holds at least one package.
 */
package com.intellij.packageChecker.model.impl

import org.jetbrains.security.package_.Package

internal fun Set<Package>?.hasImportedPackages(): Boolean =
    !this.isNullOrEmpty()
