package com.intellij.platform.execution.frontend.split

import com.intellij.build.AbstractViewManager
import com.intellij.build.BuildViewManager
import com.intellij.build.SyncViewManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.ThinClientBuildModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IAsyncSignal
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.thinclient.mode.ThinClientMode

/**
 * Subscribes to the model's build and sync signals once its extension is created, choosing between
 * forwarding and editor cleanup by the current thin client mode.
 */
internal class ThinClientBuildModelListener :
  SolutionExtListener<ThinClientBuildModel> {

  override fun extensionCreated(
    lifetime: Lifetime,
    session: ClientProjectSession,
    model: ThinClientBuildModel,
  ) {
    // The controller is not expected to receive build events; it only releases their console editors
    if (!ThinClientMode.CURRENT.isController()) {
      session.project.syncFromModel<BuildViewManager>(lifetime, model, model.buildEvent)
      session.project.syncFromModel<SyncViewManager>(lifetime, model, model.syncEvent)
    } else {
      releaseEventEditors(lifetime, model.buildEvent)
      releaseEventEditors(lifetime, model.syncEvent)
    }
  }

  /**
   * Each event from the signal is converted against this project and the model and handed to the
   * view manager service of type T under the event's buildId, for as long as the lifetime lasts.
   */
  private inline fun <reified T: AbstractViewManager> Project.syncFromModel(
    lifetime: Lifetime,
    model: ThinClientBuildModel,
    signal: IAsyncSignal<BuildEventModel>,
  ) {
    signal.advise(lifetime) { event ->
      service<T>()
        .onEvent(event.buildId, event.fromProtocolModel(this, model))
    }
  }

  /**
   * Every event is logged as an error; a start event whose console text control id resolves to an
   * editor also gets that editor released when the lifetime terminates.
   */
  private fun releaseEventEditors(lifetime: Lifetime, signal: IAsyncSignal<BuildEventModel>) {
    signal.advise(lifetime) { event ->
      logger.error("Unexpected build event from Host, build events should not be sent to Controller: $event")
      // Only start events are checked for a console editor; other events stop after logging.
      if (event !is StartBuildEventModel) return@advise
      val editor = event.consoleTextControlId?.toEditorOrNull() ?: return@advise
      lifetime.onTermination {
        // The check skips an editor that was already disposed before the lifetime ended.
        if (!editor.isDisposed) EditorFactory.getInstance().releaseEditor(editor)
      }
    }
  }

  companion object {
    private val logger = Logger.getInstance(ThinClientBuildModelListener::class.java)
  }
}
