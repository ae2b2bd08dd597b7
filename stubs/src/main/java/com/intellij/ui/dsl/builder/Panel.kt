// Stand-in for the host: the UI DSL (rows of cells over plain Swing; bindings and validation are not run).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.ValidationInfoBuilder
import javax.swing.JComponent
import javax.swing.JLabel

const val COLUMNS_MEDIUM: Int = 25

class Panel internal constructor(val component: DialogPanel) {
  fun row(label: String, init: Row.() -> Unit): Row {
    component.add(JLabel(label))
    return row(init)
  }

  fun row(init: Row.() -> Unit): Row = Row(component).apply(init)

  /** A titled group of rows; the title is a label before them. */
  fun group(title: String, init: Panel.() -> Unit): Row {
    component.add(JLabel(title))
    return Row(component).also { init() }
  }

  /** Rows indented under the previous one. */
  fun indent(init: Panel.() -> Unit): Row {
    init()
    return Row(component)
  }

  /** Rows whose buttons form one group. */
  fun buttonsGroup(init: Panel.() -> Unit) {
    init()
  }
}

class Row internal constructor(private val panel: JComponent) {
  fun <T : JComponent> cell(component: T): Cell<T> {
    panel.add(component)
    return Cell(component)
  }

  fun textField(): Cell<JBTextField> = cell(JBTextField())

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  /** A help icon whose tooltip is the description; a plain label here. */
  fun contextHelp(description: String): Cell<JLabel> = cell(JLabel(description))

  /** The rows are enabled while the predicate holds; they stay as they are here. */
  fun enabledIf(predicate: ComponentPredicate): Row = this
}

class Cell<out T : JComponent> internal constructor(val component: T) {
  fun validationOnInput(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = this

  fun validationOnApply(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = this

  /** A comment shown under the cell; not shown here. */
  fun comment(comment: String?): Cell<T> = this

  /** A comment with a link run by the action; not shown here. */
  fun comment(comment: String?, action: (javax.swing.event.HyperlinkEvent) -> Unit): Cell<T> = this

  /** The gap after the cell; layout is plain here. */
  fun gap(rightGap: RightGap): Cell<T> = this

  /** The cell is enabled while the predicate holds; it stays as it is here. */
  fun enabledIf(predicate: ComponentPredicate): Cell<T> = this

  fun resizableColumn(): Cell<T> = this

  fun align(align: AlignX): Cell<T> = this

  /** Run when the panel is applied; panels are not applied here. */
  fun onApply(callback: () -> Unit): Cell<T> = this

  /** Binds the component's value to the property; bindings are not run here. */
  fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T> = this
}

enum class AlignX { LEFT, CENTER, RIGHT, FILL }

enum class RightGap { SMALL, COLUMNS }

/** A value read and written through the two functions. */
class MutableProperty<T>(val getter: () -> T, val setter: (T) -> Unit) {
  fun get(): T = getter()

  fun set(value: T) = setter(value)
}


fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

fun <T : javax.swing.text.JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> = this

fun <T : javax.swing.AbstractButton> Cell<T>.bindSelected(property: ObservableMutableProperty<Boolean>): Cell<T> = this

fun <T : javax.swing.AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> = this

/** Whether the button of the cell is selected now. */
val <T : javax.swing.AbstractButton> Cell<T>.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = component.isSelected
  }

fun <T : JComponent> Cell<T>.columns(columns: Int): Cell<T> = this
