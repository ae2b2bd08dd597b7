// Stand-in for the host: the UI DSL (rows of cells over plain Swing; bindings and validation are not run).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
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
}

class Row internal constructor(private val panel: JComponent) {
  fun <T : JComponent> cell(component: T): Cell<T> {
    panel.add(component)
    return Cell(component)
  }

  fun textField(): Cell<JBTextField> = cell(JBTextField())

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))
}

class Cell<out T : JComponent> internal constructor(val component: T) {
  fun validationOnInput(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = this

  fun validationOnApply(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = this
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

fun <T : javax.swing.text.JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> = this

fun <T : javax.swing.AbstractButton> Cell<T>.bindSelected(property: ObservableMutableProperty<Boolean>): Cell<T> = this

fun <T : JComponent> Cell<T>.columns(columns: Int): Cell<T> = this
