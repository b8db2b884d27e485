// Stand-in for the host platform's error logging helper.
package org.jetbrains.concurrency

import com.intellij.openapi.diagnostic.Logger

fun Logger.errorIfNotMessage(e: Throwable): Boolean { error(e); return true }
