// Stand-in for the host platform's coroutine progress reporting: the text is not shown.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withProgressText(text: String, action: suspend CoroutineScope.() -> T): T = coroutineScope(action)
