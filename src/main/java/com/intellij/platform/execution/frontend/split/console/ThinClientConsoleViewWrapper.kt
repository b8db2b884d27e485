/*
 * Wraps a console view so that the run tool window's layout follows a RunnerLayoutUiModel sent
 * over the protocol. buildUi first registers the model's default tabs. It then creates one content
 * per model entry: the ConsoleContent entry shows the wrapped console with its own actions, and
 * every other entry shows a view built from the model's component under the stored lifetime. When
 * the model lists no contents, the base wrapper builds the layout instead.
 */
package com.intellij.platform.execution.frontend.split.console

import com.intellij.execution.console.ConsoleViewWrapperBase
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.execution.ui.layout.PlaceInGrid
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.ui.content.Content
import com.jetbrains.codeWithMe.model.RunnerLayoutUiModel
import com.jetbrains.rd.ui.bindable.getAction
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime

internal class ThinClientConsoleViewWrapper(
  delegate: ConsoleView,
  private val runnerLayoutUiModel: RunnerLayoutUiModel,
  private val lifetime: Lifetime
) : ConsoleViewWrapperBase(delegate) {
  override fun buildUi(layoutUi: RunnerLayoutUi) {
    runnerLayoutUiModel.defaultTabs.forEach {
      layoutUi.defaults.initTabDefaults(it.index, it.label, it.icon?.fromModel())
    }

    val contents = runnerLayoutUiModel.contents
    if (contents.any()) {
      contents.forEach {
        val content: Content
        // The entry with this id is the slot for the wrapped console itself; its toolbar comes
        // from createConsoleActions rather than from the model.
        if (it.id == "ConsoleContent") {
          val component = component
          content = layoutUi.createContent(
            it.id,
            component,
            it.displayName,
            it.icon?.fromModel(),
            preferredFocusableComponent
          )
          content.setActions(DefaultActionGroup(*createConsoleActions()), "toolbar", component)
        }
        else {
          // Entries with no component are skipped entirely and add no content.
          val component = it.component?.getView(lifetime) ?: return@forEach
          content = layoutUi.createContent(it.id, component, it.displayName, it.icon?.fromModel(), null)
          (it.actions?.getAction(lifetime) as? ActionGroup)?.let {
            content.setActions(it, "toolbar", component)
          }
        }
        content.isCloseable = it.closable
        // A negative tabIndex lets layoutUi place the content itself; otherwise the given tab,
        // grid place and minimized state are used.
        if (it.tabIndex < 0) {
          layoutUi.addContent(content)
        }
        else {
          layoutUi.addContent(content, it.tabIndex, getPlaceInGrid(it.placeInGrid), it.defaultIsMinimized)
        }
      }
      // Set only on the model-driven path; the fallback branch leaves this option to the base
      // buildUi.
      layoutUi.options.setMoveToGridActionEnabled(runnerLayoutUiModel.moveToGridActionEnabled)
    } else {
      super.buildUi(layoutUi)
    }
  }

  /**
   * Matches the model string against the enum constant names exactly, e.g. "bottom" gives
   * PlaceInGrid.bottom, while an unknown or differently cased name falls back to center.
   */
  private fun getPlaceInGrid(placeInGrid: String): PlaceInGrid {
    return try {
      PlaceInGrid.valueOf(placeInGrid)
    } catch (e: IllegalArgumentException) {
      PlaceInGrid.center
    }
  }
}
