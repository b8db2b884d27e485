/*
 * Presents a remotely described UI control as a ConsoleView in which only the component is real.
 * The view is built once from the BeControl for the given lifetime. Every text, process, filter,
 * help and pause operation is a no-op, and the queries report an empty, never-paused console with
 * no deferred output and no actions.
 */
package com.intellij.platform.execution.frontend.split.console

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

internal class BeControlConsoleView(lifetime: Lifetime, beControl: BeControl) : ConsoleView {
  /**
   * Built once at construction and bound to lifetime; getComponent and
   * getPreferredFocusableComponent both return this same view.
   */
  private val myComponent = beControl.getView(lifetime)

  override fun getComponent(): JComponent = myComponent

  override fun getPreferredFocusableComponent(): JComponent = myComponent

  override fun print(text: String, contentType: ConsoleViewContentType) {
  }

  override fun clear() {
  }

  override fun scrollTo(offset: Int) {
  }

  override fun attachToProcess(processHandler: ProcessHandler) {
  }

  override fun setOutputPaused(value: Boolean) {
  }

  override fun isOutputPaused(): Boolean {
    return false
  }

  override fun hasDeferredOutput(): Boolean {
    return false
  }

  /**
   * Since deferred output is never held, the runnable runs at once on the caller's thread.
   */
  override fun performWhenNoDeferredOutput(runnable: Runnable) {
    runnable.run()
  }

  override fun setHelpId(helpId: String) {
  }

  override fun addMessageFilter(filter: Filter) {
  }

  override fun printHyperlink(hyperlinkText: String, info: HyperlinkInfo?) {
  }

  override fun getContentSize(): Int {
    return 0
  }

  override fun canPause(): Boolean {
    return false
  }

  /**
   * An empty array, so a wrapper that builds a toolbar from these actions gets an empty group.
   */
  override fun createConsoleActions(): Array<AnAction> {
    return arrayOf()
  }

  override fun allowHeavyFilters() {
  }

  override fun dispose() {
  }

}
