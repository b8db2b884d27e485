// Stand-in for the host platform's non-cancelable section: runs the block.
package com.intellij.openapi.progress

object Cancellation { @JvmStatic fun <T> executeInNonCancelableSection(block: () -> T): T = block() }
