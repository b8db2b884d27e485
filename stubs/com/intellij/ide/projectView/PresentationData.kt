// Stand-in for the host platform's PresentationData: the text fragments and icon of a tree node.
package com.intellij.ide.projectView

import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon

open class PresentationData {
  class Fragment(val text: String, val attributes: SimpleTextAttributes)

  val coloredText = mutableListOf<Fragment>()
  var presentableText: String? = null
  var tooltip: String? = null
  private var icon: Icon? = null

  fun addText(text: String, attributes: SimpleTextAttributes) { coloredText += Fragment(text, attributes) }
  fun setIcon(icon: Icon?) { this.icon = icon }
  fun getIcon(open: Boolean = false): Icon? = icon
  fun clearText() = coloredText.clear()

  /** All the text the node shows. */
  val text: String get() = coloredText.joinToString("") { it.text }.ifEmpty { presentableText.orEmpty() }
}
