// Stand-in for the host: a settings form whose content the UI DSL builds (its bindings are not run here).
package com.intellij.openapi.options

import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

interface UiDslUnnamedConfigurable : UnnamedConfigurable {
  fun Panel.createContent()

  abstract class Simple : UiDslUnnamedConfigurable {
    override fun createComponent(): JComponent = panel { createContent() }

    override fun isModified(): Boolean = false

    override fun apply() {
    }
  }
}
