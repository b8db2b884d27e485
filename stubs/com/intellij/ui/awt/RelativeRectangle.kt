// Stand-in for the host platform's relative rectangle: a component's bounds in another component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Rectangle
import javax.swing.SwingUtilities

class RelativeRectangle(private val component: Component) {
  fun getRectangleOn(target: Component): Rectangle = SwingUtilities.convertRectangle(component, Rectangle(component.size), target)
}
