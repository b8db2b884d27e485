// Stand-in for the host platform's Kotlin UI DSL: check boxes and their bindings.
package com.intellij.ui.dsl.builder

import javax.swing.JCheckBox
import kotlin.reflect.KMutableProperty0

fun Row.checkBox(text: String): Cell<JCheckBox> = Cell(JCheckBox(text), this).also { component.add(it.component) }

/** Shows the property's value; applying the panel writes the box's state back to it. */
fun Cell<JCheckBox>.bindSelected(property: KMutableProperty0<Boolean>): Cell<JCheckBox> {
  component.isSelected = property.get()
  row.onApply { property.set(component.isSelected) }
  return this
}
