// Stand-in for the host platform's common data keys (project, tree expander, background data provider).
package com.intellij.openapi.actionSystem

import com.intellij.ide.TreeExpander
import com.intellij.openapi.project.Project

/**
 * Keys come from DataKey.create, so each name maps to one shared instance.
 */
object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val VIRTUAL_FILE: DataKey<com.intellij.openapi.vfs.VirtualFile> = DataKey.create("virtualFile")
  @JvmField val PSI_ELEMENT: DataKey<com.intellij.psi.PsiElement> = DataKey.create("psi.Element")
  @JvmField val PSI_FILE: DataKey<com.intellij.psi.PsiFile> = DataKey.create("psi.File")
  @JvmField val EDITOR: DataKey<com.intellij.openapi.editor.Editor> = DataKey.create("editor")
}

object PlatformDataKeys {
  @JvmField val TREE_EXPANDER: DataKey<TreeExpander> = DataKey.create("treeExpander")
}

object PlatformCoreDataKeys {
  @JvmField val BGT_DATA_PROVIDER: DataKey<DataProvider> = DataKey.create("bgtDataProvider")
}
