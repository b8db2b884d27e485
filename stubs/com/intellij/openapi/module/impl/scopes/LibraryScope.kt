// Stand-in for the host platform's library search scope: the classes of one library's class roots.
package com.intellij.openapi.module.impl.scopes

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library

class LibraryScope(val project: Project?, val library: Library)
