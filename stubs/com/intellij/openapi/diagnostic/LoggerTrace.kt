// Stand-in for the host platform's trace-level switch (on with the debug switch).
package com.intellij.openapi.diagnostic

val Logger.isTraceEnabled: Boolean get() = isDebugEnabled
