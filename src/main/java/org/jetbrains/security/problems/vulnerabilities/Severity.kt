/*
 * A level from Low to Critical paired with a score.
 */
package org.jetbrains.security.problems.vulnerabilities

data class Severity(val type: Type, val score: Float) {
    enum class Type { Low, Medium, High, Critical }
}
