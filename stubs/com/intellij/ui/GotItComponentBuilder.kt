// Stand-in for the host platform's "got it" balloon, headless: showing it prints its header and link; the link can be clicked once.
package com.intellij.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.awt.RelativePoint

class GotItComponentBuilder(configure: GotItComponentBuilder.() -> Unit) {
  private var header = ""
  private var linkText = ""
  private var linkAction: () -> Unit = {}

  init { configure() }

  fun link(text: String, action: () -> Unit): GotItComponentBuilder = apply { linkText = text; linkAction = action }
  fun withHeader(text: String): GotItComponentBuilder = apply { header = text }
  fun showButton(show: Boolean): GotItComponentBuilder = this

  fun build(project: Project?, configure: GotItBalloon.() -> Unit = {}): GotItBalloon = GotItBalloon(header, linkText, linkAction).apply(configure)

  class GotItBalloon(val header: String, val linkText: String, private val linkAction: () -> Unit) : Balloon {
    fun setHideOnClickOutside(hide: Boolean) {}
    fun setShowCallout(show: Boolean) {}
    fun setHideOnLinkClick(hide: Boolean) {}

    fun show(point: RelativePoint, position: Balloon.Position) {
      shown = this
      println("balloon: $header [link: $linkText]")
    }

    fun clickLink() { shown = null; linkAction() }
  }

  companion object {
    /** The balloon shown last and not closed yet. */
    @Volatile var shown: GotItBalloon? = null
  }
}
