package com.intellij.packageChecker.toolwindow.preview

import com.intellij.ide.BrowserUtil
import java.awt.HeadlessException
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent

/**
 * Shows HTML descriptions in read-only panes and handles their links: "copy safe version" copies the
 * version, trusted advisory pages open in the browser. [container] is relaid out after each change.
 */
class TextDescriptionRenderer(private val container: JPanel) {
  fun createPane(): JEditorPane = htmlPane("") { handleLink(it) }

  fun render(pane: JEditorPane, html: String) {
    pane.text = html
    pane.isVisible = html.isNotEmpty()
    container.revalidate()
    container.repaint()
  }

  /** Handles the links every description shares; false when [description] is none of them. */
  fun handleLink(description: String): Boolean = when {
    PackageHtmlRenderer.isCallToActionUrlDescription(description) -> {
      copyToClipboard(PackageHtmlRenderer.getCallToAction(description))
      true
    }
    TRUSTED_HOSTS.any { description.startsWith(it) } -> {
      BrowserUtil.browse(description)
      true
    }
    else -> false
  }

  companion object {
    /** A read-only HTML pane whose activated links go to [onLink] (with the link's href). */
    fun htmlPane(html: String, onLink: (String) -> Unit): JEditorPane = JEditorPane("text/html", html).apply {
      isEditable = false
      isOpaque = false
      addHyperlinkListener { e ->
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) (e.description ?: e.url?.toString())?.let(onLink)
      }
    }

    fun copyToClipboard(text: String) {
      try {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
      }
      catch (_: HeadlessException) {
      }
      catch (_: IllegalStateException) {
      }
      logger.debug("copied to clipboard: ", text)
    }
  }
}
