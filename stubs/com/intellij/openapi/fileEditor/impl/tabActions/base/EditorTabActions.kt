// Stand-in for the host platform's editor-tab action framework: slot actions whose data comes from a provider for the tab's file.
package com.intellij.openapi.fileEditor.impl.tabActions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface EditorTabDataProvider<T> {
  fun getList(project: Project, file: VirtualFile): List<T>
}

abstract class EditorTabBaseAction<T>(private val provider: EditorTabDataProvider<T>) : AnAction() {
  /** The provider's list for the event's project and file; empty without them. */
  protected fun getList(e: AnActionEvent): List<T> {
    val project = e.project ?: return emptyList()
    return e.getData(CommonDataKeys.VIRTUAL_FILE)?.let { provider.getList(project, it) } ?: emptyList()
  }
  override fun update(e: AnActionEvent) {}
}

interface EditorTabActionFactory<T> {
  fun createTabAction(index: Int): EditorTabBaseAction<T>
  fun createTabMoreAction(max: Int): EditorTabBaseAction<T>
}

/** The tab's actions: [max] single slots, then the "more" action. */
open class EditorTabAction<T>(max: Int, factory: EditorTabActionFactory<T>) : DefaultActionGroup() {
  init {
    (0 until max).forEach { add(factory.createTabAction(it)) }
    add(factory.createTabMoreAction(max))
  }
}
