// Stand-in for the host platform's extension that hides run actions.
package com.intellij.execution

import com.intellij.openapi.project.Project

interface ExecutionActionSuppressor { fun isSuppressed(project: Project): Boolean }
