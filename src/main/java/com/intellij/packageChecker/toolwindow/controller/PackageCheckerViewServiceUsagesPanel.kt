package com.intellij.packageChecker.toolwindow.controller

import com.intellij.openapi.project.Project
import com.intellij.packageDependencies.DependenciesBuilder
import com.intellij.psi.PsiFile
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JPanel

/** The "dependency usages" tab: for each analysed file, the dependency files it uses. */
internal class PackageCheckerViewServiceUsagesPanel(
  private val project: Project,
  private val builders: MutableList<DependenciesBuilder>,
) : JPanel(BorderLayout()) {
  private val usages = DefaultListModel<String>()

  init {
    add(JBScrollPane(JList(usages)), BorderLayout.CENTER)
  }

  /** Lists every use, by a file of [searchIn], of a file of [searchFor]. */
  fun findUsages(searchIn: Set<PsiFile>, searchFor: Set<PsiFile>) {
    usages.clear()
    builders.forEach { builder ->
      builder.dependencies.filterKeys { it in searchIn }.forEach { (file, used) ->
        used.filter { it in searchFor }.forEach { usages.addElement("${file.name} -> ${it.name}") }
      }
    }
  }
}
