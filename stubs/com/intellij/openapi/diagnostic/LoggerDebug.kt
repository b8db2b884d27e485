// Stand-in for the host platform's lazy debug logging.
package com.intellij.openapi.diagnostic

inline fun Logger.debug(message: () -> String) = debug(message())
