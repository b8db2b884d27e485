/*
 * Flow error handler that logs the throwable at info level, emits nothing and does not rethrow.
 */
package com.intellij.packageChecker.model.impl

import kotlinx.coroutines.flow.FlowCollector

import org.jetbrains.security.package_.Package

internal val logDeclaredPackagesError: suspend FlowCollector<Set<Package>>.(Throwable) -> Unit = { cause ->
    logger.info(cause)
}
