// Stand-in for the host platform's EditSourceOnDoubleClickHandler / EditSourceOnEnterKeyHandler: on a double
// click or Enter in a tree, navigate to the source of the selected node. There is no editor to open here,
// so the handlers print what would be opened.
package com.intellij.util

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTree

object EditSourceOnDoubleClickHandler {
  @JvmStatic fun install(tree: JTree) {
    tree.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2) tree.selectionPath?.let { println("navigate: ${tree.convertValueToText(it.lastPathComponent, true, false, true, 0, false)}") }
      }
    })
  }
}

object EditSourceOnEnterKeyHandler {
  @JvmStatic fun install(tree: JTree) {
    tree.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ENTER) tree.selectionPath?.let { println("navigate: ${tree.convertValueToText(it.lastPathComponent, true, false, true, 0, false)}") }
      }
    })
  }
}
