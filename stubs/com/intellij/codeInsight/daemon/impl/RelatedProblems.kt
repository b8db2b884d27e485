// Stand-in for the host platform's key linking a problem to the problem it derives from.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.util.Key

val RELATED_PROBLEMS_CHILD_HASH: Key<Int> = Key.create("RELATED_PROBLEMS_CHILD_HASH")
