// Stand-in for the host platform's project lookup of a component: the nearest project data of it or its parents.
package com.intellij.ide.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.componentDataContext
import com.intellij.openapi.project.Project
import java.awt.Component

object ProjectUtil {
  @JvmStatic fun getProjectForComponent(component: Component?): Project? = componentDataContext(component).getData(CommonDataKeys.PROJECT)
}
