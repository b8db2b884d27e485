package org.jetbrains.security.package_

/**
 * A package of one ecosystem at one version. A missing namespace is written as "null" in
 * [coordinates], which the problem tab reads back.
 */
data class Package(
    val type: PackageType,
    val namespace: String? = null,
    val name: String,
    val version: String,
) {
    val coordinates: String
        get() = "$type:$namespace:$name:$version"

    val humanReadableCoordinates: String
        get() = listOfNotNull(namespace, name, version).joinToString(":")

    val searchCoordinates: String
        get() = "$type:$humanReadableCoordinates"

    /** The key the vulnerability server looks the package up by. */
    val searchKey: String
        get() = searchCoordinates

    /** Same package at the same version; names compare ignoring case, as registries do. */
    fun matches(other: Package): Boolean =
        type == other.type &&
            namespace.equals(other.namespace, ignoreCase = true) &&
            name.equals(other.name, ignoreCase = true) &&
            version == other.version
}
