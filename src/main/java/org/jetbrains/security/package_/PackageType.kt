/*
 * Package ecosystems; fromString trims and lowercases, so " PyPI " gives pypi.
 */
package org.jetbrains.security.package_

enum class PackageType {
    maven, pypi, npm, php, go;

    companion object {
        fun fromString(value: String): PackageType = valueOf(value.trim().lowercase())
    }
}
