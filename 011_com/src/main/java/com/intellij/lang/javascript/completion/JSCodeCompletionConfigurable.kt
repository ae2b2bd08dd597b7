/*
 * Builds a settings page that shows JavaScript completion options as checkboxes inside one group.
 * Each checkbox is bound to a getter and setter pair on the application-wide JavaScript settings
 * object. The UI DSL reads each getter when the form is reset and calls the setter on apply, so no
 * separate apply or reset code is written. In the inner button group, the third checkbox depends
 * on the first one.
 */
package com.intellij.lang.javascript.completion

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.settings.JSApplicationSettings
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.UiDslUnnamedConfigurable
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected

class JSCodeCompletionConfigurable: Configurable, UiDslUnnamedConfigurable.Simple() {
  override fun getDisplayName(): String = JavaScriptBundle.message("configurable.JSCodeCompletionConfigurable.display.name")

  override fun Panel.createContent() {
    val settings = JSApplicationSettings.getInstance()
    group(JavaScriptBundle.message("javascript.language.simple.name")) {
      row {
        checkBox(JavaScriptBundle.message("settings.javascript.only.type.based.completion"))
          .comment(JavaScriptBundle.message("settings.javascript.only.type.based.completion.tooltip"))
          .bindSelected({ settings.isOnlyTypeBasedCompletion }, { settings.setOnlyTypeBasedCompletion(it) })
      }
      row {
        checkBox(JavaScriptBundle.message("settings.javascript.opt.chain.completion"))
          .bindSelected({ settings.isOptChainCompletion }, { settings.setOptChainCompletion(it) })
      }
      row {
        checkBox(JavaScriptBundle.message("settings.javascript.overrides.completion"))
          .bindSelected({ settings.isUseOverridesCompletion }, { settings.setUseOverridesCompletion(it) })
      }
      buttonsGroup {
        // Declared before the rows so the third row can refer to the first row's checkbox. It is
        // assigned in the first row, which must stay ahead of the row that reads it.
        lateinit var chVarNamesCompletion: Cell<JBCheckBox>
        row {
          chVarNamesCompletion = checkBox(JavaScriptBundle.message("settings.javascript.var.names.completion"))
            .bindSelected({ settings.isUseVarNamesCompletion }, { settings.setUseVarNamesCompletion(it) })
        }
        row {
          checkBox(JavaScriptBundle.message("settings.javascript.field.names.completion"))
            .bindSelected({ settings.isUseFieldNamesCompletion }, { settings.setUseFieldNamesCompletion(it) })
        }
        row {
          // Enabled only while the variable-name checkbox is ticked. Toggling that box updates
          // this one at once, before the settings are applied.
          checkBox(JavaScriptBundle.message("settings.javascript.var.names.completion.types"))
            .bindSelected({ settings.isUpdateNamesSettings }, { settings.setUpdateNamesSettings(it) })
            .enabledIf(chVarNamesCompletion.selected)
        }
      }
    }
  }
}
