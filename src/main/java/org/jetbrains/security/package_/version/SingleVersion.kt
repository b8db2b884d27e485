/*
 * Holds one version string as a value compared by content.
 */
package org.jetbrains.security.package_.version

data class SingleVersion(val value: String)
