/*
 * An exception tagged with a USER or SERVER scope, plus optional details beside its message.
 */
package org.jetbrains.security.exceptions

enum class AnalysisExceptionScope { USER, SERVER }

class AnalysisException(
    message: String,
    val scope: AnalysisExceptionScope,
    val details: String? = null,
) : Exception(message)
