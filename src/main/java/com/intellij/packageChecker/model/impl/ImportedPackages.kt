/*
 * Flattens every module's dependency packages into one deduplicated set, checking for cancellation
 * before each module and each dependency; a null module set yields null.
 */
package com.intellij.packageChecker.model.impl

import com.intellij.packageChecker.model.ModuleModel

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.jetbrains.security.package_.Package

private suspend fun (Set<ModuleModel>?).importedPackages(): Set<Package>? =
    this?.flatMap { module ->
        currentCoroutineContext().ensureActive()
        module.dependencies.flatMap { dependency ->
            currentCoroutineContext().ensureActive()
            dependency.pkgs()
        }
    }?.toSet()
