/*
 * When a frontend text control carries a console extension, wraps its existing editor in a
 * FrontendConsoleViewImpl and ties that console's disposal to the control's lifetime. process
 * filters the model's extensions and takes the first one. For the ConsoleViewImpl kind it requires
 * a project and builds the view over a fixed console state. It then forces the view's component,
 * turns off the document's cyclic buffer and registers disposal for when the lifetime ends.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.execution.impl.ConsoleState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.ConsoleTextControlExtension
import com.jetbrains.rd.ide.model.TextControlConsoleInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.extensionProcessors.TextControlExtensionProcessor

internal class ConsoleTextControlExtensionProcessor : TextControlExtensionProcessor {
  override fun process(
    editor: Editor,
    textControlToSubscribe: TextControlModel,
    appSession: ClientAppSession,
    lifetime: Lifetime,
    actualTextControlId: TextControlId,
  ) {
    val consoleExtensions = textControlToSubscribe.extensions.filterIsInstance<ConsoleTextControlExtension>()
    if (consoleExtensions.isEmpty()) {
      return
    }
    else if (consoleExtensions.size > 1) {
      // Several console extensions are only logged; processing goes on with the first one, so any
      // others are ignored.
      logger.warn("Expected only one ConsoleTextControlExtension, got: ${consoleExtensions.size}" +
                  "\n\t textControlId=${actualTextControlId.toDebugString()}" +
                  "\n\t editor=${editor}" +
                  "\n\t extensions=${consoleExtensions}")
    }
    val extension = consoleExtensions[0]
    // ConsoleViewImpl is the only console kind handled; nothing else happens for this control.
    when (extension.consoleInfo) {
      TextControlConsoleInfo.ConsoleViewImpl -> {
        val project = editor.project
        if (project == null) {
          logger.warn("Project must not be null for the console editor for ${actualTextControlId.toDebugString()}")
          return
        }
        // The state reports neither running nor finished, and attachTo returns the same object, so
        // attaching a process never changes this state.
        val consoleState = object : ConsoleState() {
          override fun isFinished(): Boolean = false

          override fun isRunning(): Boolean = false

          override fun attachTo(console: ConsoleView, processHandler: ProcessHandler): ConsoleState = this
        }
        // The editor must be an EditorEx; any other editor makes this cast throw.
        val consoleView = FrontendConsoleViewImpl(project, consoleState, editor as EditorEx)
        // Forces creation of the console component
        @Suppress("UsagesOfObsoleteApi")
        consoleView.component

        // A size of zero means the document keeps all of its text and trims no old lines.
        editor.document.setCyclicBufferSize(0)

        // The view exists only for as long as this lifetime, so it is disposed exactly when the
        // text control is released.
        lifetime.onTermination {
          logger.info("Releasing console for editor: ${actualTextControlId.toDebugString()}")
          // Dispose the console even if the termination happens in a cancelled context
          Cancellation.executeInNonCancelableSection { Disposer.dispose(consoleView) }
        }
      }
    }
  }

  companion object {
    private val logger = logger<ConsoleTextControlExtensionProcessor>()
  }
}
