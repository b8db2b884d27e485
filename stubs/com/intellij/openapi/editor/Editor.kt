// Stand-in for the host platform's Editor: only the project it belongs to is used here.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

interface Editor {
  val project: Project?
}
