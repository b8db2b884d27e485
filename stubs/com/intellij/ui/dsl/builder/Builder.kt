// Stand-in for the host platform's Kotlin UI DSL: a panel of rows of real Swing components. Bindings read
// their property when the panel is built and write it back when the panel is applied (the dialog's OK);
// the cells of a hidden row are not applied.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.DialogPanel
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import kotlin.reflect.KMutableProperty0

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { p ->
  p.layout = BoxLayout(p, BoxLayout.Y_AXIS)
  Panel(p).init()
}

class Panel internal constructor(private val dialogPanel: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(dialogPanel)
    label?.let { row.label(it) }
    dialogPanel.add(row.component)
    row.init()
    return row
  }
}

class Row internal constructor(private val dialogPanel: DialogPanel) {
  val component = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2))

  fun layout(layout: RowLayout): Row = this

  fun visibleIf(predicate: ObservableProperty<Boolean>): Row {
    component.isVisible = predicate.get()
    predicate.afterChange { component.isVisible = it }
    return this
  }

  private fun <T : JComponent> cell(c: T): Cell<T> {
    component.add(c)
    return Cell(c, this)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun <T> comboBox(items: Collection<T>): Cell<JComboBox<T>> = cell(JComboBox(java.util.Vector(items)))

  fun textField(): Cell<JTextField> = cell(JTextField(20))

  internal fun onApply(apply: () -> Unit) = dialogPanel.onApply { if (component.isVisible) apply() }
}

class Cell<T : JComponent> internal constructor(val component: T, internal val row: Row)

/** Applies the combo box's selection through [setter]; [getter] gives the first selection. */
fun <E> Cell<JComboBox<E>>.bindItem(getter: () -> E?, setter: (E?) -> Unit): Cell<JComboBox<E>> {
  component.selectedItem = getter()
  @Suppress("UNCHECKED_CAST")
  row.onApply { setter(component.selectedItem as E?) }
  return this
}

fun Cell<JTextField>.bindText(property: KMutableProperty0<String>): Cell<JTextField> {
  component.text = property.get()
  row.onApply { property.set(component.text) }
  return this
}

/** Calls [listener] with the combo box's item each time one is selected. */
fun <E> Cell<JComboBox<E>>.whenItemSelected(listener: (E) -> Unit): Cell<JComboBox<E>> {
  @Suppress("UNCHECKED_CAST")
  component.addItemListener { e -> if (e.stateChange == java.awt.event.ItemEvent.SELECTED) listener(e.item as E) }
  return this
}
