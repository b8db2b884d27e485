// Stand-in for the host platform's search scope.
package com.intellij.psi.search

import com.intellij.openapi.project.Project

class GlobalSearchScope(val project: Project) { companion object { @JvmStatic fun allScope(project: Project) = GlobalSearchScope(project) } }
